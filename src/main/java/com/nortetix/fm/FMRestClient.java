/*
 * Implements a client for a server's XML result-set interface that reads records over HTTP GET and
 * writes them over HTTP POST. Responses are parsed with DOM: the first error element decides
 * success, the field definitions are kept as metadata, and each record becomes a Record whose
 * values are typed from that metadata. Portal rows nest as lists of Records. Saves send the main
 * record's fields and existing portal rows in one request. New and deleted portal rows are split
 * across follow-up edit requests that reuse the recid and modid from the previous response. Each
 * parsed response replaces the stored metadata, so parsing, the missing-field diagnostics and
 * getMetadata all read whatever the latest response left behind.
 */
package com.nortetix.fm;

import com.nortetix.io.IOUtils;
import com.nortetix.security.LoginFailedException;
import com.nortetix.shared.CollectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static java.util.logging.Level.INFO;

/**
 * Instances carry mutable state, the last parsed metadata and the default GET parameters, so a
 * shared instance reflects whichever request finished parsing last.
 */
public class FMRestClient {
  private static final Logger log = Logger.getLogger(FMRestClient.class.getName());

  /**
   * Parameter names stored in defaultParameters by the related-set setters and sent with every
   * get() request.
   */
  public static final String RELATEDSETS_FILTER = "-relatedsets.filter";
  public static final String RELATEDSETS_MAX = "-relatedsets.max";

  /**
   * Holds only the endpoint URL; get() appends "?" and its arguments, and post() sends to it
   * unchanged.
   */
  final String baseUrl;
  final String username, password;

  @Nullable private final FieldFilter fieldFilter;
  /**
   * Null until the first successful parse. Each parse replaces it with a flat map keyed by full
   * field names, portal fields included. parseRecords and the error-102 fallback read it.
   */
  private HashMap<String, FieldDefinition> metadata;
  /**
   * URL-encoded and appended to get() requests only; post() and the write paths built on it do not
   * include these parameters.
   */
  private HashMap<String, String> defaultParameters = new HashMap<>();

  /**
   * A '?' in baseUrl is rejected because get() adds its own '?' before the arguments, which would
   * otherwise give a URL with two query starts.
   */
  public FMRestClient(@NotNull String baseUrl, String username, String password, @Nullable FieldFilter fieldFilter) {

    if (baseUrl.contains("?")) throw new IllegalArgumentException("baseUrl should only contain the URL, not any arguments");
    this.baseUrl = baseUrl;
    this.username = username;
    this.password = password;
    this.fieldFilter = fieldFilter;
  }

  public FMRestClient(@NotNull String host, boolean ssl, String username, String password, @Nullable FieldFilter fieldFilter) {
    String protocol = ssl ? "https" : "http";
    baseUrl = String.format("%s://%s/fmi/xml/fmresultset.xml", protocol, host);
    this.username = username;
    this.password = password;
    this.fieldFilter = fieldFilter;
  }

  /**
   * args is appended as given, so the caller must supply an already encoded query string. A 401
   * seen while reading the response is reported as LoginFailedException; other I/O errors are
   * rethrown. The cast on the error path assumes an HTTP or HTTPS URL.
   */
  public List<Record> get(String args) throws IOException, FMException, LoginFailedException {

    StringBuilder tmpUrl = new StringBuilder();
    tmpUrl.append(baseUrl);
    tmpUrl.append("?").append(args);
    if (!defaultParameters.isEmpty()) {
      tmpUrl.append("&").append(IOUtils.urlEncodeMap(defaultParameters));
    }

    URL url = new URL(tmpUrl.toString());

    URLConnection connection = url.openConnection();
    // With doOutput true, configureConnection skips its early response check, so the request is
    // first sent by getInputStream below.
    configureConnection(connection, true);

    InputStream inputStream = null;
    try {
      inputStream = connection.getInputStream();

      // No post data exists for a GET, so missing-field analysis on error 102 sees only the query
      // string.
      List<Record> parse = parse(inputStream, url, null);
      log.log(INFO, "Fetched {0} record(s) from {1}", new Object[]{parse.size(), url});

      return parse;
    } catch (IOException e) {
      // Reading the response code after the failure tells a rejected login apart from other I/O
      // errors.
      if (((HttpURLConnection)connection).getResponseCode() == 401) {
        throw new LoginFailedException("Login failed for " + username);
      }
      throw e;
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Server responses are parsed without resolving external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory;
  }

  /**
   * Error code 0 and 401 both count as success here; any other non-zero code throws FMException.
   * Parser setup and XML syntax failures are wrapped in RuntimeException rather than surfaced as
   * IOException.
   */
  private List<Record> parse(InputStream inputStream, URL url, @Nullable String postData) throws IOException, FMException {
    try {
      Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);
      Element root = doc.getDocumentElement();
      Node error = root.getElementsByTagName("error").item(0);
      int errorCode = attributeInt(error, "code");
      if (errorCode != 0 && errorCode != 401) {
        log.log(Level.WARNING, "Error code " + errorCode + " for " + url);

        // handleFieldMissingError never returns normally, so the plain FMException below is
        // reached only for codes other than 102.
        if (errorCode == 102) {
          handleFieldMissingError(url, postData);
        }

        throw new FMException(errorCode);
      }

      Node metadata = root.getElementsByTagName("metadata").item(0);
      // Metadata is replaced before the records are parsed because parseRecords looks up each
      // field's definition in this map.
      this.metadata = new HashMap<>();
      parseMetadata(metadata, this.metadata);

      // Counts every child node of the metadata element and is used only as the initial capacity
      // of each record's map.
      int fieldCount = metadata.getChildNodes().getLength();

      Node resultSet = root.getElementsByTagName("resultset").item(0);

      // A null relationship name marks top-level records, whose field names are kept unstripped.
      return parseRecords(fieldCount, resultSet, null);
    } catch (SAXException | ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  public HashMap<String, FieldDefinition> getMetadata() {
    return metadata;
  }

  /**
   * Rebuilds all request parameters from the query string and any post data, where post data wins
   * on equal keys. It drops -lay and -db and fetches the layout description from the
   * FMPXMLLAYOUT.xml endpoint. Every parameter matching a layout field is then crossed off.
   * Whatever remains is reported as missing. Any failure along the way, a 401 from
   * configureConnection included, is only logged, and the remaining parameters are still reported.
   * The method never returns normally.
   */
  private void handleFieldMissingError(URL url, @Nullable String postData) throws FMException {
     // Try to determine what is missing
    int errorCode = 102;
    InputStream layoutStream = null;
    URL layoutURL = null;

    Map<String, String> params = null;
    try {
      params = new HashMap<>();
      if (url.getQuery() != null) {
        params.putAll(IOUtils.urlDecodeToMap(url.getQuery()));
      }
      if (postData != null) {
        params.putAll(IOUtils.urlDecodeToMap(postData));
      }
      String layoutName = params.remove("-lay");
      String dbName = params.remove("-db");

      // Swaps the endpoint file name in baseUrl and asks for a view of the layout and database
      // that the failed request named.
      layoutURL = new URL(baseUrl.replace("/fmresultset.xml", "/FMPXMLLAYOUT.xml") + IOUtils.urlEncoded("?-view&-lay=%s&-db=%s", layoutName, dbName));

      log.log(INFO, "Fetching layout info from " + layoutURL);
      URLConnection urlConnection = layoutURL.openConnection();
      // doOutput false makes configureConnection send the request at once and check for 401 before
      // the body is read.
      configureConnection(urlConnection, false);
      layoutStream = urlConnection.getInputStream();

      Document layoutDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(layoutStream);
      Element layoutRoot = layoutDoc.getDocumentElement();

      Node layoutLayout = layoutRoot.getElementsByTagName("LAYOUT").item(0);

      NodeList fieldList = ((Element)layoutLayout).getElementsByTagName("FIELD");
      for (int i = 0; i < fieldList.getLength(); i++) {
        Node eachField = fieldList.item(i);
        String fieldName = attributeString(eachField, "NAME");
        // A parameter is kept only if no layout field explains it. An exact name match removes it.
        // Otherwise, any parameter starting with the field name plus "." is a portal-row write and
        // is removed too, for example "Items::qty.12" for layout field "Items::qty".
        if (params.containsKey(fieldName)) {
          params.remove(fieldName);
        } else {
          String portalFieldPrefix = fieldName + ".";
          for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey().startsWith(portalFieldPrefix)) {
              iterator.remove();
            }
          }
        }
      }

      // Remove all the other parameters
      params.remove("-edit");
      params.remove("-find");
      params.remove("-findall");
      params.remove("-findany");
      params.remove("-recid");
      params.remove("-modid");
    } catch (Exception e) {
      log.log(Level.WARNING, "Could not determine missing fields from " + layoutURL, e);
    } finally {
      IOUtils.closeQuietly(layoutStream);
    }

    // params is assigned by the first statement in the try block, so it is set even when a later
    // step fails.
    assert params != null;
    throw new FMException(errorCode, "Missing field(s): " + params.keySet(), null);
  }

  /**
   * Recurses into relatedset-definition elements, so portal fields land in the same flat map under
   * their full names. result and type are interned, which keeps the repeated strings shared across
   * all definitions.
   */
  private void parseMetadata(Node metadata, Map<String, FieldDefinition> map) {
    for (int i = 0; i < metadata.getChildNodes().getLength(); i++) {
      Node item = metadata.getChildNodes().item(i);
      if (item.getNodeName().equals("field-definition")) {
        String name = attributeString(item, "name");
        map.put(name, new FieldDefinition(
          "yes".equals(attributeString(item, "auto-enter")),
          "yes".equals(attributeString(item, "global")),
          attributeInt(item, "max-repeat"),
          name,
          attributeString(item, "result").intern(),
          attributeString(item, "type").intern()));
      } else if (item.getNodeName().equals("relatedset-definition")) {
        attributeString(item, "table");
        parseMetadata(item, map);
      }
    }
  }

  /**
   * Builds one Record per child of a resultset or relatedset element and types each field from the
   * stored metadata. A relatedset child is parsed recursively into a list stored under its table
   * attribute. Field order follows the XML because each record uses a LinkedHashMap.
   */
  private List<Record> parseRecords(int fieldCount, Node resultSetOrRelatedSet, @Nullable String relationshipName) {

    // The element's count attribute sizes the list up front; it does not cap how many records are
    // read.
    List<Record> result = new ArrayList<>(attributeInt(resultSetOrRelatedSet, "count"));
    NodeList childNodes = resultSetOrRelatedSet.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node eachRecordNode = childNodes.item(i);

      long recid = attributeLong(eachRecordNode, "record-id");
      long modid = attributeLong(eachRecordNode, "mod-id");
      Record record = new Record(recid, modid, new LinkedHashMap<String, Object>(fieldCount));

      for (int j = 0; j < eachRecordNode.getChildNodes().getLength(); j++) {
        Node eachAttributeNode = eachRecordNode.getChildNodes().item(j);
        if (eachAttributeNode.getNodeName().equals("field")) {
          String fieldName = eachAttributeNode.getAttributes().getNamedItem("name").getTextContent();
          // The definition is looked up before the prefix is stripped, because metadata is keyed
          // by the full name such as "Items::qty".
          FieldDefinition definition = metadata.get(fieldName);
          // Inside a portal, the portal's prefix is removed so rows use bare names: with
          // relationship "Items", "Items::qty" is stored as "qty".
          if (fieldName.startsWith(relationshipName + "::")) {
            fieldName = fieldName.substring(relationshipName.length() + 2);
          }
          String textContent = eachAttributeNode.getTextContent();
          Object objectContent;
          // Empty text becomes null whatever the field's type, so converters only ever receive
          // non-empty strings.
          if (StringUtils.isEmpty(textContent)) {
            objectContent = null;
          } else if (definition != null && definition.isNumber()) {
            objectContent = numberFor(textContent, fieldName);
          } else if (definition != null && "date".equals(definition.result)) {
            objectContent = dateFor(textContent);
          } else if (definition != null && "time".equals(definition.result)) {
            objectContent = timeFor(textContent);
          } else if (definition != null && "timestamp".equals(definition.result)) {
            objectContent = timestampFor(textContent);
          } else {
            objectContent = textContent;
          }
          record.getData().put(fieldName, objectContent);
        } else if (eachAttributeNode.getNodeName().equals("relatedset")) {
          String portalName = attributeString(eachAttributeNode, "table");
          // Portal rows are stored as a List<Record> under the table name. That is the form
          // getPortal and the save paths expect. The 16 is only a capacity hint for the row maps.
          record.getData().put(portalName, parseRecords(16, eachAttributeNode, portalName));
        }
      }

      result.add(record);
    }

    return result;
  }

  /**
   * Extension point for timestamp values. The base version keeps the raw text, and a subclass can
   * override it to return a parsed object.
   */
  protected Object timestampFor(@NotNull String textContent) {
    return textContent;
  }

  /**
   * Extension point for time values; returns the text unchanged unless a subclass overrides it.
   */
  protected Object timeFor(@NotNull String textContent) {
    return textContent;
  }

  /**
   * Extension point for date values; returns the text unchanged unless a subclass overrides it.
   */
  protected Object dateFor(@NotNull String textContent) {
    return textContent;
  }

  /**
   * Keeps only '-', digits and '.'. The original text decides the type: with a '.' the result is a
   * BigDecimal, otherwise a BigInteger. "1,234.50" becomes BigDecimal 1234.50, and "$12" becomes
   * BigInteger 12. "abc" reduces to "", the constructor throws, and the raw text is returned after
   * a warning.
   */
  protected Object numberFor(@NotNull String textContent, @Nullable String fieldName) {
    try {
      String numericString = textContent.replaceAll("[^\\-0-9.]", "");
      Object objectContent = textContent.contains(".") ? new BigDecimal(numericString) : new BigInteger(numericString);
      return objectContent;
    } catch (Exception e) {
      log.log(Level.WARNING, "Unable to convert \"" + fieldName + "\" value of \"" + textContent + "\" to numeric value: " + e.toString(), e);
      return textContent;
    }
  }

  /**
   * A missing attribute makes getNamedItem return null, so these helpers fail with
   * NullPointerException. A non-numeric value fails the int and long variants with
   * NumberFormatException.
   */
  private String attributeString(Node eachAttributeNode, String attributeName) {
    return eachAttributeNode.getAttributes().getNamedItem(attributeName).getTextContent();
  }

  private int attributeInt(Node eachRecordNode, String attributeName) {
    return Integer.parseInt(eachRecordNode.getAttributes().getNamedItem(attributeName).getTextContent());
  }

  private long attributeLong(Node eachRecordNode, String attributeName) {
    return Long.parseLong(eachRecordNode.getAttributes().getNamedItem(attributeName).getTextContent());
  }

  /**
   * Sends data as the request body to baseUrl and checks for 401 before reading the response. The
   * response is parsed with data kept for error-102 analysis. defaultParameters are not added
   * here.
   */
  public List<Record> post(String data) throws IOException, FMException, LoginFailedException {
    URL url = new URL(baseUrl);
    URLConnection conn = url.openConnection();
    configureConnection(conn, true);

    log.log(INFO, "POST to " + baseUrl + "?" + data);
    IOUtils.postDataToUrlConnection(data, conn);

    if (((HttpURLConnection)conn).getResponseCode() == 401) {
      throw new LoginFailedException("Login failed");
    }

    InputStream inputStream = conn.getInputStream();
    try {
      return parse(inputStream, url, data);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  public List<Record> insert(String baseArgs, Map<String, Object> data) throws IOException, FMException, LoginFailedException {
    return insert(baseArgs, data, null);
  }

  /**
   * Starts the first request with "-new", so the main record is created by that request together
   * with its first batch of portal changes.
   */
  public List<Record> insert(String baseArgs, Map<String, Object> data, @Nullable String extraArgs) throws IOException, FMException, LoginFailedException {
    log.log(INFO, "Inserting {0} at {1} into {2} with extraArgs {3}", new Object[]{data, baseArgs, this, extraArgs});

    StringBuilder firstRequest = new StringBuilder(1024);
    firstRequest.append(baseArgs).append("&-new");
    return _insertOrUpdate(baseArgs, data, extraArgs, firstRequest);
  }

  public List<Record> update(String baseArgs, Record updateMe) throws FMException, IOException, LoginFailedException {
    return update(baseArgs, updateMe, null);
  }

  /**
   * Targets the record by recid. -modid is added only when it is known: a Record built without ids
   * has modid -1, so no -modid is sent, while modid 4 adds "&-modid=4".
   */
  public List<Record> update(String baseArgs, Record updateMe, @Nullable String extraArgs) throws FMException, IOException, LoginFailedException {
    log.log(INFO, "Updating {0} at {1} in {2} with extraArgs {3}", new Object[]{updateMe, baseArgs, this, extraArgs});

    StringBuilder firstRequest = new StringBuilder(1024);
    firstRequest.append(baseArgs).append("&-edit&-recid=").append(updateMe.getRecid());
    if (updateMe.getModid() != -1) {
      firstRequest.append("&-modid=").append(updateMe.getModid());
    }
    return _insertOrUpdate(baseArgs, updateMe.data, extraArgs, firstRequest);
  }

  /**
   * The first request carries the main fields, edits to existing portal rows and the first queued
   * batch of portal inserts and deletions. Each further batch is posted as an edit of the main
   * record, using the recid and modid from the previous response. Before that, the rows inserted
   * by the last batch get their real recids. extraArgs go only on the final request. On error 102,
   * the fields are checked against fresh metadata to name the missing one.
   */
  private List<Record> _insertOrUpdate(String baseArgs, Map<String, Object> data, String extraArgs, StringBuilder firstRequest) throws IOException, FMException, LoginFailedException {
    PortalSaveHelper portalSaveHelper = new PortalSaveHelper();
    for (Map.Entry<String, Object> eachEntry : data.entrySet()) {
      // Fields that the FieldFilter reports read-only are left out of the request entirely.
      if (!shouldWrite(eachEntry.getKey(), null)) continue;

      if (eachEntry.getValue() instanceof List) {

        @SuppressWarnings("unchecked")
        List<Record> recordList = (List<Record>)eachEntry.getValue();
        for (Record eachPortalRow : recordList) {
          // A row deleted before it was ever saved has recid 0 and needs no server request.
          if (eachPortalRow.deleted && eachPortalRow.getRecid() == 0) {
            // user deleted the local record before it was saved, do nothing
          } else if (eachPortalRow.isDeleted()) {
            portalSaveHelper.queueDeletion(eachEntry.getKey(), eachPortalRow.getRecid());
          } else if (eachPortalRow.getRecid() == 0) {
            // This is a new row, add to portal insertion queue
            portalSaveHelper.queueInsertion(eachEntry.getKey(), eachPortalRow);
          } else {
            // This is an update to an existing portal row
            portalSaveHelper.addExistingRecId(eachEntry.getKey(), eachPortalRow.getRecid());

            for (Map.Entry<String, Object> kv : eachPortalRow.getData().entrySet()) {
              if (!shouldWrite(kv.getKey(), eachEntry.getKey())) continue;

              firstRequest.append("&");
              // Bare keys get the portal name as prefix, and the row is addressed by a ".recid"
              // suffix. Portal "Items", key "qty", recid 7 and value 3 give "&Items::qty.7=3".
              if (!kv.getKey().contains("::")) {
                // Assume we are writing fields off our own entity
                firstRequest.append(urlEncode(eachEntry.getKey()));
                firstRequest.append("::");
              }
              firstRequest.append(kv.getKey());
              firstRequest.append(".");
              firstRequest.append(eachPortalRow.getRecid());
              firstRequest.append("=");
              firstRequest.append(urlEncode(kv.getValue()));
            }
          }
        }
      } else {
        firstRequest.append("&");
        firstRequest.append(urlEncode(eachEntry.getKey()));
        firstRequest.append("=");
        // A null value still sends the field name with an empty value.
        if (eachEntry.getValue() != null) {
          firstRequest.append(urlEncode(eachEntry.getValue().toString()));
        }
      }
    }

    Iterator<QueuedRequest> queueIterator = portalSaveHelper.queuedRequests.iterator();
    QueuedRequest currentQueuedRequest = null;
    // The first batch rides along with the main request, which saves one round trip. Without
    // batches, extraArgs go on this single request.
    if (queueIterator.hasNext()) {
      currentQueuedRequest = queueIterator.next();
      currentQueuedRequest.appendPostDataTo(firstRequest);
    } else if (extraArgs != null) {
      firstRequest.append(extraArgs);
    }
    try {
      List<Record> newestResponse = post(firstRequest.toString());

      while (queueIterator.hasNext()) {
        // The first record of each response is taken as the main record, the one just saved.
        Record mainRecord = newestResponse.get(0);

        // Must run before the next batch is built: distant updates queued for the following
        // request use the recids assigned here.
        currentQueuedRequest.parseNewRecIdsFrom(portalSaveHelper, mainRecord);

        currentQueuedRequest = queueIterator.next();
        // Every first request begins with baseArgs, for both insert and update, so truncating to
        // its length resets the buffer to the bare base arguments.
        firstRequest.setLength(baseArgs.length());
        // Uses the response's recid and modid, so after a "-new" the follow-ups edit the record
        // the server just created and carry its latest modid.
        firstRequest.append("&-edit&-recid=").append(mainRecord.getRecid()).append("&-modid=").append(mainRecord.getModid());
        currentQueuedRequest.appendPostDataTo(firstRequest);

        if (!queueIterator.hasNext() && extraArgs != null) {
          firstRequest.append(extraArgs);
        }
        newestResponse = post(firstRequest.toString());
      }
      return newestResponse;
    } catch (FMException e) {
      if (e.getErrorCode() == 102) { // Field is missing
        // Issue a -findany, and see what fields we are trying to save that are missing
        get(baseArgs + "&-findany");

        for (Map.Entry<String, Object> eachPostEntry : data.entrySet()) {
          if (eachPostEntry.getValue() instanceof List) {
            @SuppressWarnings("unchecked")
            List<Record> list = (List<Record>)eachPostEntry.getValue();
            for (Record eachPortalRow : list) {
              for (String eachKey : eachPortalRow.data.keySet()) {
                // A portal key counts as present under either its bare name or with the portal
                // name plus "::" in front.
                if (!metadata.containsKey(eachKey)
                  && !metadata.containsKey(eachPostEntry.getKey() + "::" + eachKey)) {
                  throw new FMException(e.getErrorCode(), "Field is missing: '" + eachKey + "' in portal '" + eachPostEntry.getKey() + "'", e);
                }
              }
            }
          } else {
            if (!metadata.containsKey(eachPostEntry.getKey())) {
              throw new FMException(e.getErrorCode(), "Field is missing: '" + eachPostEntry.getKey() + "'", e);
            }
          }
        }
      }
      // Rethrown unchanged when the code is not 102 or when every written field appears in the
      // metadata.
      throw e;
    }
  }

  private List<Record> flushQueued(List<Record> post, String baseArgs, List<Iterator<String>> pendingOperations) throws FMException, IOException, LoginFailedException {
    List<Record> result = post;
    StringBuilder queueBuffer = new StringBuilder();

    do {
      Record first = result.get(0);

      queueBuffer.setLength(0);
      for (Iterator<String> eachQueue : pendingOperations) {
        if (eachQueue.hasNext()) {
          queueBuffer.append(eachQueue.next());
        }
      }

      if (queueBuffer.length() != 0) {
        // re-fetch the recs so we can set a new modid
        log.log(INFO, "Flushing queued insert/delete operations");

        result = post(baseArgs + "&-edit&-recid=" + first.getRecid() + "&-modid=" + first.getModid() + queueBuffer);
      }
    } while (queueBuffer.length() != 0);
    return result;
  }

  /**
   * Only non-negative recids are accepted, and a modid of -1 leaves out the -modid check.
   */
  public void delete(String baseArgs, long recid, long modid) throws IOException, FMException, LoginFailedException {
    if (recid < 0) throw new IllegalArgumentException();

    String modidArg = modid == -1 ? "" : "&-modid=" + modid;
    post(baseArgs + "&-delete&-recid=" + recid + modidArg);
  }

  private List<Iterator<String>> appendEncodedRecordTo(StringBuilder sb, Map<String, Object> data, boolean isInsert) throws UnsupportedEncodingException {
    Map<String, List<String>> insertBatches = new HashMap<>();
    Map<String, List<String>> deleteBatches = new HashMap<>();
    for (Map.Entry<String, Object> eachEntry : data.entrySet()) {
      if (!shouldWrite(eachEntry.getKey(), null)) continue;

      if (eachEntry.getValue() instanceof List) {

        @SuppressWarnings("unchecked")
        List<Record> portalRows = (List<Record>)eachEntry.getValue();

        for (Record eachPortalRow : portalRows) {
          appendEncodedPortalRow(sb, eachEntry.getKey(), eachPortalRow, insertBatches, deleteBatches);
        }
      } else {
        if (isInsert && (eachEntry.getValue() == null || eachEntry.getValue().equals(""))) {
          continue;
        }

        sb.append("&");
        sb.append(urlEncode(eachEntry.getKey()));
        sb.append("=");
        if (eachEntry.getValue() != null) {
          sb.append(urlEncode(eachEntry.getValue().toString()));
        }
      }
    }

    List<Iterator<String>> allQueues = new LinkedList<>();
    for (List<String> eachInsertQueue : insertBatches.values()) {
      allQueues.add(eachInsertQueue.iterator());
    }
    for (List<String> eachDeleteQueue : deleteBatches.values()) {
      allQueues.add(eachDeleteQueue.iterator());
    }
    return allQueues;
  }

  private void appendEncodedPortalRow(StringBuilder sb, String relationshipName, Record portalRow, Map<String, List<String>> insertBatches, Map<String, List<String>> deleteBatches) throws UnsupportedEncodingException {
    if (portalRow.isDeleted()) {
      String cmd = "&-delete.related=" + relationshipName + "." + portalRow.getRecid();
      List<String> deleteQueue = deleteBatches.get(relationshipName);
      if (portalRow.getRecid() != 0) {
        if (deleteQueue == null) {
          deleteBatches.put(relationshipName, new LinkedList<String>());
          sb.append(cmd);
        } else {
          deleteQueue.add(cmd);
        }
      }
      return;
    }

    int startingLength = sb.length();
    for (Map.Entry<String, Object> eachEntry : portalRow.getData().entrySet()) {
      if (!shouldWrite(eachEntry.getKey(), relationshipName)) continue;

      sb.append("&");

      String key = eachEntry.getKey();
      if (key.contains("::")) {
        // Assume it is a write to another table's fields in this portal set
        sb.append(urlEncode(key));
      } else {
        // Assume we are writing fields off our own entity
        sb.append(urlEncode(relationshipName + "::" + key));
      }
      sb.append(".");
      sb.append(portalRow.getRecid());
      sb.append("=");
      if (eachEntry.getValue() != null) {
        sb.append(urlEncode(eachEntry.getValue().toString()));
      }
    }

    if (portalRow.getRecid() == 0) {
      List<String> insertQueue = insertBatches.get(relationshipName);
      if (insertQueue == null) {
        // This is the first one, we can set it right off the bat
        insertBatches.put(relationshipName, new LinkedList<String>());
      } else {
        insertQueue.add(sb.substring(startingLength));
        sb.setLength(startingLength);
      }
    }
  }

  /**
   * With no filter, everything is written. relationshipName is null for main-record fields and the
   * portal name for fields inside portal rows.
   */
  protected boolean shouldWrite(String key, @Nullable String relationshipName) {
    return fieldFilter == null || !fieldFilter.isReadOnly(key, relationshipName);
  }

  /**
   * Null becomes an empty string, so a null field value is sent as an empty parameter value.
   */
  public static String urlEncode(Object o) {
    return o == null ? "" : urlEncode(o.toString());
  }

  public static String urlEncode(String s) {
    try {
      // Uses form encoding in UTF-8, where a space becomes '+'.
      return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reverses urlEncode, turning '+' back into a space.
   */
  public static String urlDecode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Credentials are set only when a password was given. For requests without a body, the response
   * code is read here, which sends the request, so a 401 fails before the caller reads the stream.
   * Requests that write a body cannot be sent yet, so they check for 401 after posting.
   */
  private void configureConnection(URLConnection connection, boolean doOuput) throws IOException, LoginFailedException {
    if (password != null) {
      IOUtils.setRequestAuthentication(connection, username, password);
    }
    connection.setDoOutput(doOuput);
    if (!doOuput) {
      // If this is not a POST, verify that we are logged in
      if (((HttpURLConnection)connection).getResponseCode() == 401) {
        throw new LoginFailedException("Login failed");
      }
    }
  }

  @Override
  public String toString() {
    return "FMRestClient{" + username + "@" + baseUrl + '}';
  }

  /**
   * Stores "layout" or "none" for the related-sets filter parameter that get() sends.
   */
  public void setRelatedSetsFilter(boolean b) {
    defaultParameters.put(RELATEDSETS_FILTER, b ? "layout" : "none");
  }

  /**
   * False both when the parameter was set to "none" and when it was never set.
   */
  public boolean isRelatedSetsFilter() {
    return "layout".equals(defaultParameters.get(RELATEDSETS_FILTER));
  }

  /**
   * Any negative argument is stored as "all"; zero and positive values are stored as decimal text.
   */
  public void setRelatedSetsMax(int maxOrNegativeOne) {
    defaultParameters.put(RELATEDSETS_MAX, maxOrNegativeOne < 0 ? "all" : String.valueOf(maxOrNegativeOne));
  }

  /**
   * Requires setRelatedSetsMax to have been called first. Otherwise parseInt receives null and
   * throws NumberFormatException. "all" maps back to -1.
   */
  public int getRelatedSetsMax() {
    String max = defaultParameters.get(RELATEDSETS_MAX);
    return "all".equals(max) ? -1 : Integer.parseInt(max);
  }


  /**
   * Returning true for a key keeps it out of every write request built by this client.
   */
  public interface FieldFilter {
    boolean isReadOnly(String key, @Nullable String relationshipName);
  }


  /**
   * Immutable copy of one field-definition element. result selects how parseRecords converts the
   * field's text.
   */
  public static final class FieldDefinition {
    final boolean autoEnter;
    final boolean global;
    final int repetitions;
    final String name;
    final String result;
    final String type;

    private FieldDefinition(boolean autoEnter, boolean global, int repetitions, String name, String result, String type) {

      this.autoEnter = autoEnter;
      this.global = global;
      this.repetitions = repetitions;
      this.name = name;
      this.result = result;
      this.type = type;
    }

    public boolean isNumber() { return "number".equals(result); }
  }

  /**
   * One follow-up request's worth of portal work. It holds at most one new row per relationship,
   * because new rows are addressed with recid 0 and two in one request would share parameter
   * names. It also holds at most one deletion per relationship, plus distant-field writes for rows
   * inserted by an earlier request.
   */
  private class QueuedRequest {
    private final String relationshipName;

    /**
     * Keyed by relationship name, so one request carries at most one deletion per portal.
     */
    private Map<String,Long> deletedRecIdsByRelationship = new HashMap<>(12);
    public Map<String, Record> inserts = new HashMap<>(12);

    /**
     * Secondary record updates, containing distant fields that need updating
     * exactly once for each record added. Only for recently added records.
     */
    public List<Record> distantUpdates = new LinkedList<>();

    public QueuedRequest(String relationshipName) {
      this.relationshipName = relationshipName;
    }

    /**
     * Writes distant updates, then inserts, then deletions. An inserted row is written with only
     * its own-table fields, such as "&Items::qty.0=3" for a new row with recid 0. Its "::" fields
     * are written separately by a later request.
     */
    public void appendPostDataTo(StringBuilder sb) {
      for (Record eachSecondary : distantUpdates) {
        appendDistantFields(sb, eachSecondary);
      }

      for (Map.Entry<String, Record> eachInsertEntry : inserts.entrySet()) {
        boolean atLeastOne = false;
        for (Map.Entry<String, Object> kv : eachInsertEntry.getValue().getData().entrySet()) {
          if (kv.getKey().contains("::") || !shouldWrite(kv.getKey(), relationshipName)) continue;

          atLeastOne = true;

          sb.append("&");
          sb.append(urlEncode(eachInsertEntry.getKey()));
          sb.append("::");
          sb.append(urlEncode(kv.getKey()));
          sb.append(".");
          sb.append(eachInsertEntry.getValue().getRecid());
          sb.append("=");
          sb.append(urlEncode(kv.getValue()));
        }

        // A new row needs at least one writable field of its own table, or the request has nothing
        // to create it from. So this is an unchecked error before anything is sent.
        if (!atLeastOne) {
          throw new RuntimeException("Cannot create portal row in " + eachInsertEntry.getKey()
            + " because only distant fields are specified for writing. You must specify at least one field value which is from the destination portal, so the record can be created. " + eachInsertEntry.getValue().getData());
        }
      }

      for (Map.Entry<String, Long> eachDeleteEntry : deletedRecIdsByRelationship.entrySet()) {
        // Shadows the field of the same name and holds the URL-encoded portal name.
        String relationshipName = urlEncode(eachDeleteEntry.getKey());
        String cmd = "&-delete.related=" + relationshipName + "." + eachDeleteEntry.getValue();
        sb.append(cmd);
      }
    }

    /**
     * Writes only the "::" fields of the row. By the time this runs, parseNewRecIdsFrom has set
     * the row's recid, so the writes target the row created by the earlier request.
     */
    private void appendDistantFields(StringBuilder sb, Record record) {
      for (Map.Entry<String, Object> kv : record.getData().entrySet()) {
        if (!kv.getKey().contains("::") || !shouldWrite(kv.getKey(), relationshipName)) continue;

        sb.append("&");
        sb.append(urlEncode(kv.getKey()));
        sb.append(".");
        sb.append(record.getRecid());
        sb.append("=");
        sb.append(urlEncode(kv.getValue()));
      }
    }

    /**
     * Walks each portal list in the response from the end backwards and gives the inserted row the
     * first recid not yet known for that portal, then records it as known. With known recids {5,
     * 6} and a portal of [5, 6, 9], the row gets 9 and the set becomes {5, 6, 9}. The portal is
     * looked up by the name the insert was queued under.
     */
    private void parseNewRecIdsFrom(PortalSaveHelper portalSaveHelper, Record mainRecord) {
      for (Map.Entry<String, Record> eachInsertEntry : inserts.entrySet()) {
        Record newlyInsertedPortalRow = eachInsertEntry.getValue();
        List<Record> mainPortalRecords = mainRecord.getPortal(eachInsertEntry.getKey());
        if (mainPortalRecords != null) {
          for (ListIterator<Record> listIterator = mainPortalRecords.listIterator(mainPortalRecords.size()); listIterator.hasPrevious();) {
            Record eachMainRecord = listIterator.previous();

            Set<Long> alreadySavedRecIds = portalSaveHelper.existingRecIds.get(eachInsertEntry.getKey());
            if (alreadySavedRecIds == null || !alreadySavedRecIds.contains(eachMainRecord.getRecid())) {
              newlyInsertedPortalRow.recid = eachMainRecord.getRecid();
              portalSaveHelper.addExistingRecId(eachInsertEntry.getKey(), eachMainRecord.getRecid());
              break;
            }
          }
        } else {
          log.log(Level.WARNING, "No insert result for insert entry '" + eachInsertEntry.getKey() + "' " + eachInsertEntry.getValue() + ". This can happen if you try to insert an empty portal row.");
        }
      }
    }
  }

  /**
   * Turns new and deleted portal rows into an ordered list of QueuedRequests. It also tracks, per
   * relationship, the recids known to exist already. _insertOrUpdate seeds that set, and
   * parseNewRecIdsFrom grows it.
   */
  private class PortalSaveHelper {
    List<QueuedRequest> queuedRequests = new LinkedList<>();

    private Map<String, Set<Long>> existingRecIds = new HashMap<>();

    /**
     * Uses the earliest request that has no deletion for this portal yet. Three deletions in one
     * portal therefore spread over three requests.
     */
    public void queueDeletion(String relationshipName, long recid) {
      QueuedRequest currentQueuedRequest = firstQueuedRequestWithoutDeletionFor(relationshipName);
      currentQueuedRequest.deletedRecIdsByRelationship.put(relationshipName, recid);
    }

    @NotNull
    private QueuedRequest firstQueuedRequestWithoutDeletionFor(String relationshipName) {
      for (QueuedRequest eachQueued : queuedRequests) {
        if (!eachQueued.deletedRecIdsByRelationship.containsKey(relationshipName)) {
          @NotNull QueuedRequest result = eachQueued;
          return result;
        }
      }
      QueuedRequest result = new QueuedRequest(relationshipName);
      queuedRequests.add(result);
      return result;
    }

    /**
     * Places the row in the earliest request with no insert for this portal, or appends a new
     * request. The iterator then sits just past that request. If the row has distant values, they
     * go into the request right after it, which is created if needed. Thus the distant writes
     * always come one request after the insert. An empty queue gives request 0 with the insert and
     * request 1 with the distant update.
     */
    public void queueInsertion(String relationshipName, Record insertMe) {
      ListIterator<QueuedRequest> iterator = queuedRequests.listIterator();
      boolean didInsert = false;
      while (iterator.hasNext()) {
        QueuedRequest eachQueued = iterator.next();
        if (!eachQueued.inserts.containsKey(relationshipName)) {
          eachQueued.inserts.put(relationshipName, insertMe);
          didInsert = true;
          break;
        }
      }
      if (!didInsert) {
        QueuedRequest newRequest = new QueuedRequest(relationshipName);
        newRequest.inserts.put(relationshipName, insertMe);
        iterator.add(newRequest);
      }

      if (hasDistantValues(insertMe)) {
        log.log(INFO, insertMe + " in " + relationshipName + " contains distant values, queueing up secondary update to write these");
        QueuedRequest secondaryUpdate;
        if (iterator.hasNext()) {
          secondaryUpdate = iterator.next();
        } else {
          iterator.add(secondaryUpdate = new QueuedRequest(relationshipName));
        }
        secondaryUpdate.distantUpdates.add(insertMe);
      }
    }

    /**
     * True as soon as any "::" key has a non-null value, so an empty string counts as a value to
     * write.
     */
    private boolean hasDistantValues(Record record) {
      for (Map.Entry<String, Object> eachEntry : record.getData().entrySet()) {
        if (eachEntry.getKey().contains("::")) {
          if (eachEntry.getValue() != null) {
            return true;  // A set or blank value is treated as a write
          }
        }
      }
      return false;
    }

    /**
     * Marks recid as existing for the relationship, so parseNewRecIdsFrom skips it when matching
     * new rows.
     */
    public void addExistingRecId(String relationship, long recid) {
      CollectionUtils.putInMultiMapSet(existingRecIds, relationship, recid);
    }
  }

  /**
   * recid 0 means the record is not saved yet and modid -1 means unknown; save() uses both to
   * choose between insert and update. data holds field values and portal lists of Records, and the
   * map passed in is used directly, not copied. recid is not final because parseNewRecIdsFrom
   * assigns it after an insert.
   */
  public static final class Record
  {
    long recid;
    final long modid;
    final Map<String, Object> data;

    private boolean deleted;

    /**
     * Starts with recid 0 and modid -1, so save() will insert this record.
     */
    public Record(Map<String, Object> data) {
      this(0, -1, data);
    }

    public Record(long recid, long modid, Map<String, Object> data) {
      this.recid = recid;
      this.modid = modid;
      this.data = data;
    }

    public long getRecid() {
      return recid;
    }

    public long getModid() {
      return modid;
    }

    public Map<String, Object> getData() {
      return data;
    }

    public void set(String fieldName, String value) {
      data.put(fieldName, value);
    }

    public void set(String fieldName, int value) {
      data.put(fieldName, value);
    }

    public void set(String fieldName, List<Record> value) {
      data.put(fieldName, value);
    }

    public Object get(String fieldName) {
      return data.get(fieldName);
    }

    /**
     * Returns null when the name is absent. A value that is not a List makes the cast throw
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public List<Record> getPortal(String child) {
      return (List<Record>)get(child);
    }

    public boolean isDeleted() {
      return deleted;
    }

    public void setDeleted(boolean deleted) {
      this.deleted = deleted;
    }

    @Override
    public String toString() {
      return "Record{" +
        "recid=" + recid +
        ", modid=" + modid +
        ", deleted=" + deleted +
        ", data.size=" + data.size() +
        '}';
    }

    /**
     * Compares ids, the deleted flag and the whole data map. Since recid can change after an
     * insert, a Record's hash changes too, so it should not sit in a hash-based collection across
     * a save.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Record record = (Record)o;

      if (deleted != record.deleted) return false;
      if (modid != record.modid) return false;
      if (recid != record.recid) return false;
      if (!data.equals(record.data)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Folds each long into an int by XORing its high and low halves, then combines the fields
      // with the usual multiplier 31.
      int result = (int)(recid ^ (recid >>> 32));
      result = 31 * result + (int)(modid ^ (modid >>> 32));
      result = 31 * result + data.hashCode();
      result = 31 * result + (deleted ? 1 : 0);
      return result;
    }
  }

  public List<Record> save(@NotNull String baseArgs, @NotNull Record record) throws FMException, IOException, LoginFailedException {
    return save(baseArgs, record, null);
  }

  /**
   * Deleted records are deleted and yield an empty list. Records with recid 0 are inserted, and
   * any other record is updated with its recid and modid.
   */
  public List<Record> save(@NotNull String baseArgs, @NotNull Record record, @Nullable String extraArgs) throws FMException, IOException, LoginFailedException {
    if (record.isDeleted()) {
      delete(baseArgs, record.recid, record.modid);
      return Collections.emptyList();
    }
    if (record.getRecid() == 0) {
      return insert(baseArgs, record.getData(), extraArgs);
    }
    return update(baseArgs, record, extraArgs);
  }

}
