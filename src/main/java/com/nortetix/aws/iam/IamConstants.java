/*
 * Fixed IAM endpoint URL and API version that IamRequest uses for every call.
 */
package com.nortetix.aws.iam;

import com.nortetix.io.IOUtils;

import java.net.URL;

public class IamConstants {

    public static final URL IAM_ENDPOINT = IOUtils.toUrl("https://iam.amazonaws.com/");

    public static final String API_VERSION = "2010-05-08";
}
