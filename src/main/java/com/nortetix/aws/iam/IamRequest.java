/*
 * Base class for IAM query-API requests. The constructor adds the API Version parameter, and
 * subclasses add Action and their own parameters. The final _send method form-encodes all
 * parameters into a POST body and signs it with Signature V4 for service iam in us-east-1. It then
 * writes the body to the single global IAM endpoint and downloads the XML reply into an AwsResult.
 * Subclasses only set parameters and parse results.
 */
package com.nortetix.aws.iam;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class IamRequest extends AwsRequest {

    private static final Logger log = Logger.getLogger(IamRequest.class.getName());

    public IamRequest(@NotNull Signer signer) {
        super(signer);
        setQueryParam("Version", IamConstants.API_VERSION);
    }

    @Override
    protected final AwsResult _send(String nextToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) IamConstants.IAM_ENDPOINT.openConnection();
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        Signer signer = getSigner();
        if (signer == null) {
            throw new IllegalStateException("Signer must not be null");
        }
        String postData = IOUtils.urlEncodeMap(getAllParams());
        // The signature covers the exact UTF-8 bytes of the body that is posted next, so the
        // payload hash matches what IAM receives.
        signer.signRequestV4(conn, Region.usEast1, "iam",
                postData.getBytes(StandardCharsets.UTF_8));
        IOUtils.postDataToUrlConnection(postData, conn);
        return new AwsResult(conn, ResponseStyle.xml, this).download();
    }
}
