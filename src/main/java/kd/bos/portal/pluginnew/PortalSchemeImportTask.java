/*
 * Runs as a scheduled task that imports page-layout and card-configuration schemes from uploaded
 * zip archives held in the temp file cache, and reports progress and a final summary through an
 * ExportProgress tied to the task id. execute copies the task arguments into params and calls
 * importScheme. importScheme checks each archive with initProgress, then reads every dm*.zip entry
 * through parseSchemeZip and getMetadataContent into a PortalSchemeImportData. executeSchemeData
 * walks the datamodel and app XML, and exeSql runs the matching preinsdata scripts through
 * DeployService after readerSql has split them and checkPortalSchemeSql has limited them to four
 * tables. Card-config XML is then inserted with PreInsDataScriptWriter, and dealResult groups the
 * per-scheme outcomes into one message.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.SqlStmtParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.portal.model.PortalSchemeImportData;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PortalSchemeImportTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(PortalSchemeImportTask.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized texts
     * are looked up in this plugin's resources.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Task arguments merged in by execute; importScheme reads the "urlArr" entry from here.
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * Created on first use by getExportProgress; every fail, feedback and complete call in the
     * task goes through this one instance.
     */
    private ExportProgress exportProgress;

    /**
     * Size in bytes (20 MB) of the buffers used to copy zip entries; each parseSchemeZip,
     * getMetadataContext and card-config read allocates a new buffer of this size.
     */
    private final long LIMITSIZ = 20 * 1024 * 1024;

    /**
     * Folder prefixes inside a scheme zip; exeSql removes one of them, plus the following
     * separator character, to form the "ksqlname" deploy parameter.
     */
    private static final String DBSCHEMA = "dbschema";

    private static final String PREINSDATA = "preinsdata";

    /**
     * Lowercase names of the only tables that imported SQL may target; checkPortalSchemeSql
     * compares the lowercased table name of each statement against this list.
     */
    private static final List<String> portalSchemeTables = Stream
            .of("t_bas_mainpagelayout", "t_bas_mainpagelayout_l"
                    , "t_bas_cardconfig", "t_bas_cardconfig_l")
            .collect(Collectors.toList());

    /**
     * Localized success text that exeSql puts in front of a non-blank checkinfo when a deploy
     * reports something other than a repeat run.
     */
    private String getSuccessMsg() {
        return ResManager.loadKDString("执行成功。", "PortalSchemeImportTask_0", BOS_PORTAL_PLUGIN);
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
        // Any exception that escapes the import is logged and turned into a failed, completed
        // progress, so the caller learns of the failure through the progress and not through a
        // thrown error.
        try {
            logger.info("kd.bos.portal.pluginnew.PortalSchemeImportTask import start ---------");
            if (map != null) {
                params.putAll(map);
            }
            importScheme();
        } catch (Exception e) {
            logger.info("execute error", e);
            getExportProgress().fail(e.getMessage());
            getExportProgress().complete();
        }
    }

    /**
     * Lazily creates the progress object from the inherited taskId, so it is only built after the
     * task framework has set the id.
     */
    private ExportProgress getExportProgress() {
        if (exportProgress == null) {
            exportProgress = new ExportProgressImpl(taskId);
        }
        return exportProgress;
    }

    /**
     * Expects params "urlArr" to be a JSON array of objects, each mapping a file name to a
     * temp-file-cache URL; a missing or empty array fails the progress at once.
     */
    private void importScheme() {
        Object urlArr = params.get("urlArr");
        if (urlArr == null) {
            getExportProgress()
                    .fail(
                            ResManager.loadKDString("请先上传首页方案文件。", "PortalSchemeImportTask_1",
                                    BOS_PORTAL_PLUGIN));
            getExportProgress().complete();
            return;
        }
        // The JSON is parsed into a raw List and cast unchecked; each element is treated as a map
        // of file name to cache URL.
        List<Map<String, String>> urlDatas = (List) SerializationUtils.fromJsonString(
                urlArr.toString(),
                List.class);
        if (urlDatas == null || urlDatas.isEmpty()) {

            getExportProgress()
                    .fail(
                            ResManager.loadKDString("请先上传首页方案文件。", "PortalSchemeImportTask_1",
                                    BOS_PORTAL_PLUGIN));
            getExportProgress().complete();
            return;
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> urlData : urlDatas) {
            // The lambda handles one URL at a time, and the results of all URLs gather in the
            // shared result list for one dealResult call.
            urlData.forEach((urlName, url) -> {
                logger.info("importScheme url:" + url);
                // initProgress opens and scans the archive once just to count schemes; it reports
                // its own failure, so a count of 0 or over 100 simply skips this URL here.
                int schemeCount = initProgress(url);
                if (schemeCount != 0 && schemeCount <= 100) {
                    getExportProgress().feedbackProgress(schemeCount, 0);
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    try (InputStream inStream = cache.getInputStream(url);
                        ZipInputStream zipIn = new ZipInputStream(inStream,
                                    java.nio.charset.Charset.forName("gbk"))) {
                        ZipEntry zipEntry;
                        int rate = 0;
                        while ((zipEntry = zipIn.getNextEntry()) != null) {
                            if (zipEntry.isDirectory()) {
                                continue;
                            }
                            String metaName = zipEntry.getName();
                            // Makes the platform separator a forward slash, so a
                            // backslash-separated name on Windows still matches the "dm" checks
                            // below.
                            metaName = metaName.replace(File.separator, "/");
                            // Only nested zips under the dm folder are schemes; other files are
                            // stepped over but still advance the progress.
                            if (metaName.endsWith(".zip") && metaName.startsWith("dm")) {
                                PortalSchemeImportData portalSchemeImportData =
                                        parseSchemeZip(zipIn);
                                // Drops the three-character "dm/" prefix to get the scheme name
                                // shown to the user, e.g. "dm/home.zip" becomes "home.zip".
                                String name = metaName.substring(3);
                                List<Map<String, String>> executeResult = executeSchemeData(
                                        portalSchemeImportData, name);
                                result.addAll(executeResult);
                            }
                            // The rate counts non-directory entries, which is what initProgress
                            // counted as schemeCount when the archive passed, so the bar reaches
                            // the total at the last entry.
                            getExportProgress().feedbackProgress(schemeCount, ++rate);
                        }
                    } catch (Exception e) {
                        // A failure while reading one archive fails the progress but does not stop
                        // the lambda for the remaining URLs, and dealResult still runs afterwards.
                        getExportProgress().fail(e.getMessage());
                        getExportProgress().complete();
                    }
                    // This return only ends the lambda for the current URL, not importScheme.
                    return;
                } else {
                    return;
                }
            });
        }
        dealResult(result);
    }

    /**
     * With no results it only completes the progress; otherwise the entries from wrapResult are
     * grouped on their "code" value, "success" or "error".
     */
    private void dealResult(List<Map<String, String>> result) {
        if (CollectionUtils.isEmpty(result)) {
            getExportProgress().complete();
            return;
        }
        Map<String, List<Map<String, String>>> codeMap = result.stream()
                .collect(Collectors.groupingBy(map -> map.get("code")));
        List<Map<String, String>> successList = codeMap.get("success");
        List<Map<String, String>> errorList = codeMap.get("error");
        List<String> titleList = new ArrayList<>();
        StringBuilder successMsg = new StringBuilder();
        if (CollectionUtils.isNotEmpty(successList)) {
            // The title lists the success count and the failure count, each a localized sentence,
            // joined with a full-width comma and ending in a full stop, e.g. three successes and
            // one failure give two parts.
            String value = String.format(
                    ResManager.loadKDString("%s个方案导入成功", "PortalSchemeImportTask_2", BOS_PORTAL_PLUGIN),
                    successList.size());
            titleList.add(value);
            successMsg.append(value).append(":\n");
            successList.forEach(map -> successMsg.append(map.get("schemeName")).append("\n"));
            successMsg.append("\n");
        }
        StringBuilder errorMsg = new StringBuilder();
        if (CollectionUtils.isNotEmpty(errorList)) {
            String value = String.format(
                    ResManager.loadKDString("%s个方案导入失败", "PortalSchemeImportTask_3",
                            BOS_PORTAL_PLUGIN), errorList.size());
            titleList.add(value);
            errorMsg.append(value).append(":\n");
            // Failure lines put the scheme name directly before its message, with no separator,
            // one scheme per line.
            errorList.forEach(map -> errorMsg
                    .append(map.get("schemeName")).append(map.get("msg")).append("\n"));
        }
        String title = String.join("，", titleList) + "。";
        Map<String, Object> map = new HashMap<>();
        map.put("message", title);
        // The detail lists the success block and then the failure block; the message map is sent
        // before complete so the client receives it with the final state.
        map.put("detail", successMsg.append(errorMsg).toString());
        this.getExportProgress().feedbackCustData(map);
        getExportProgress().complete();
    }

    /**
     * Reads the whole current entry of the outer zip into memory, since a ZipInputStream can only
     * be read forward, and opens it as a nested archive.
     */
    private PortalSchemeImportData parseSchemeZip(ZipInputStream zipIn) throws IOException {
        Map<String, String> preInfo = new HashMap<>();
        List<String> dataModelList = new ArrayList<>();
        List<Map<String, String>> appXMLList = new ArrayList<>();
        Map<String, InputStream> pageSchemeInfo = new HashMap<>();
        int readLength;
        ZipEntry appZipEntry;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[(int) LIMITSIZ];
        // read stops at the end of the current entry, not at the end of the outer archive, so only
        // this nested zip is copied.
        while ((readLength = zipIn.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, readLength);
        }
        byte[] ret = bos.toByteArray();
        try (ZipInputStream appZipIn = new ZipInputStream(new ByteArrayInputStream(ret),
                java.nio.charset.Charset.forName("gbk"));) {
            while ((appZipEntry = appZipIn.getNextEntry()) != null) {
                if (!appZipEntry.isDirectory()) {
                    String appMetaName = appZipEntry.getName();
                    // Each file of the nested zip is sorted into the four collections by
                    // getMetadataContent; that method returns true in every branch, so the null
                    // return is never reached from the code here.
                    boolean flag = getMetadataContent(appMetaName, appZipIn, preInfo, dataModelList,
                            appXMLList,
                            pageSchemeInfo);
                    if (!flag) {
                        return null;
                    }
                }
            }

        } finally {
            // Errors from closing the in-memory buffer are discarded; the nested stream is closed
            // by the try-with-resources.
            try {
                bos.close();
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
        return new PortalSchemeImportData(preInfo, dataModelList, appXMLList, pageSchemeInfo);
    }

    /**
     * Returns one result map per deployed script; null data, as from parseSchemeZip's early
     * return, gives an empty list and nothing is run.
     */
    private List<Map<String, String>> executeSchemeData(PortalSchemeImportData data,
            String schemeName)
            throws Exception {
        List<Map<String, String>> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        for (String dataModelXmlContent : data.getDataModelList()) {
            InputStream dataModelStream = new ByteArrayInputStream(
                    dataModelXmlContent.getBytes(StandardCharsets.UTF_8));
            SAXReader reader = new SAXReader();
            // External general and parameter entities are turned off before parsing the imported
            // datamodel XML, so it cannot pull in outside content.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setEncoding("utf-8");
            Document document = reader.read(dataModelStream);
            // The datamodel root supplies the name prefix, the version text of its "ver" child
            // and, under "app", one element per application to deploy.
            String cloudName = document.getRootElement().attributeValue("name");
            String version = document.getRootElement().element("ver").getText();
            List<Element> elements = document.getRootElement().element("app").elements();
            for (Element element : elements) {
                String name = element.attributeValue("name");
                // The combined "name-app" form is used only up to 10 characters, e.g. "bos" and
                // "portal" give "bos-portal" (10), while "bos" and "portals" give "portals".
                String appname = cloudName + "-" + name;
                if (appname.length() > 10) {
                    appname = name;
                }
                String pkname = element.attributeValue("pkname");
                // Every app XML is run against every app element, but exeSql takes the scripts it
                // ran out of the shared preInfo map, so a later pass finds no script it has
                // already run.
                for (Map<String, String> appXmlMap : data.getAppXMLList()) {
                    for (String value : appXmlMap.values()) {
                        InputStream xmlStream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
                        SAXReader xmlReader = new SAXReader();
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        xmlReader.setEncoding("utf-8");
                        Document xmlDoc = xmlReader.read(xmlStream);
                        // Each child of the app XML root describes one script to run, with its
                        // attributes and the script path as its text.
                        List<Element> sqlElements = xmlDoc.getRootElement().elements();
                        if (sqlElements != null && sqlElements.size() > 0) {
                            List<Map<String, String>> exeSqlResult = exeSql(sqlElements,
                                    data.getPreInfo(),
                                    version, appname, pkname, schemeName);
                            result.addAll(exeSqlResult);
                        }
                    }
                }
            }
        }
        // Card-config files are inserted only after all scripts of this scheme have run.
        Map<String, InputStream> pageSchemeInfo = data.getPageSchemeInfo();
        if (!pageSchemeInfo.isEmpty()) {
            exePageScheme(pageSchemeInfo);
        }
        return result;
    }

    /**
     * Scans the archive and counts the files under dm/ (or dm\) or ending in .zip; the first other
     * file resets the count to 0 and stops the scan, e.g. dm/a.zip and dm/b.zip give 2, while
     * dm/a.zip and readme.txt give 0.
     */
    private int initProgress(String url) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        logger.info("cache=" + cache.toString());
        int schemeCount = 0;
        int fileCount = 0;
        ZipEntry zipEntry;
        try (InputStream inStream = cache.getInputStream(url);
             ZipInputStream zipIn = new ZipInputStream(inStream,
                     java.nio.charset.Charset.forName("gbk"));) {
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                String metaName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // Only non-directory entries are counted, so an archive holding only folders ends
                // with fileCount 0 and is reported as empty.
                ++fileCount;
                if (metaName.startsWith("dm/") || metaName.startsWith("dm\\") || metaName
                        .endsWith(".zip")) {
                    ++schemeCount;
                } else {
                    schemeCount = 0;
                    break;
                }
            }
            // The checks are ordered so an empty archive is reported before a bad layout, and a
            // bad layout before the limit of 100.
            if (fileCount == 0) {
                getExportProgress().fail(
                        ResManager.loadKDString("导入为空文件，请重新上传文件。", "PortalSchemeImportTask_10",
                                BOS_PORTAL_PLUGIN));
                getExportProgress().complete();
            } else if (schemeCount == 0) {
                getExportProgress()
                        .fail(ResManager.loadKDString("请按照导出文件格式导入。", "PortalSchemeImportTask_5",
                                BOS_PORTAL_PLUGIN));
                getExportProgress().complete();
            } else if (schemeCount > 100) {
                getExportProgress().fail(
                        ResManager.loadKDString("单次最多导入100个方案，请减少方案数量后再操作。",
                                "PortalSchemeImportTask_7", BOS_PORTAL_PLUGIN));
                getExportProgress().complete();
            }
        } catch (Exception e) {
            logger.info("check zip error", e);
            // A read error counts as zero schemes, so importScheme skips this URL.
            schemeCount = 0;
            getExportProgress().fail(e.getMessage());
            getExportProgress().complete();
        }
        return schemeCount;
    }

    /**
     * Inserts each card-config stream with PreInsDataScriptWriter and closes it; the first failure
     * is logged and rethrown, so the later streams are not inserted and the error reaches
     * importScheme's catch.
     */
    private void exePageScheme(Map<String, InputStream> pageSchemeInfo) throws Exception {
        PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
        for (Entry<String, InputStream> entry : pageSchemeInfo.entrySet()) {
            try (InputStream pageSchemeStream = entry.getValue();) {
                preInsDataScriptWriter.insertPreInsData(pageSchemeStream);
            } catch (Exception e) {
                logger.info("ImportSchemePlugin exePageScheme:", e);
                throw e;
            }
        }
    }

    /**
     * Reads the rest of the current entry one byte at a time into a buffer that starts at LIMITSIZ
     * and doubles when full, then decodes it as UTF-8.
     */
    private String getMetadataContext(ZipInputStream zipIn) throws IOException {
        int readLength;
        int len = 0;
        byte[] buf = new byte[(int) LIMITSIZ];
        while ((readLength = zipIn.read()) != -1) {
            if (len == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
            buf[len] = (byte) readLength;
            len++;
        }
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * Sorts one nested entry by name: preinsdata *.sql scripts into preInfo under their full entry
     * name, datamodel.xml into dataModelList, other XML (except t_bas_cardconfig files and a
     * top-level appInfo.xml) into appXMLList, and t_bas_cardconfig XML into pageSchemeInfo; other
     * entries are not read.
     */
    private boolean getMetadataContent(String metaName, ZipInputStream zipIn,
            Map<String, String> preInfo,
            List<String> dataModelList, List<Map<String, String>> appXMLList,
            Map<String, InputStream> pageSchemeInfo)
            throws IOException {
        if (metaName.contains(PREINSDATA) && metaName.endsWith("sql")) {
            String content = getMetadataContext(zipIn);
            preInfo.put(metaName, content);
        } else if (metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig")
                && !"appInfo.xml".equals(metaName)) {
            if (metaName.endsWith("datamodel.xml")) {
                String content = getMetadataContext(zipIn);
                dataModelList.add(content);
            } else {
                // Each app XML gets its own one-entry map keyed by its entry name.
                Map<String, String> appXmlMap = new HashMap<>();
                String content = getMetadataContext(zipIn);
                appXmlMap.put(metaName, content);
                appXMLList.add(appXmlMap);
            }
        } else if (metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")) {
            // The key is the text after the first "xml" and one more character, e.g.
            // "xml/t_bas_cardconfig_a.xml" gives "t_bas_cardconfig_a.xml".
            int xmlIndex = metaName.indexOf("xml");
            String pageSchemeName = metaName.substring((xmlIndex + 4));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[(int) LIMITSIZ];
            int readlen;
            while ((readlen = zipIn.read(buf, 0, buf.length)) != -1) {
                bo.write(buf, 0, readlen);
            }
            // The bytes are kept as an in-memory stream so they can be read after the nested zip
            // has moved on; exePageScheme closes it.
            byte[] wri_bytes = bo.toByteArray();
            InputStream pageSchemeStream = new ByteArrayInputStream(wri_bytes);
            pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
        }
        return true;
    }

    /**
     * Runs one deploy for each pair of a script element and a preInfo entry whose name contains
     * the element's text, and returns one result map per pair.
     */
    private List<Map<String, String>> exeSql(List<Element> sqlElements,
            Map<String, String> sqlInfo, String version, String appName,
            String pkname, String schemeName)
            throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        List<String> executedSqlList = new ArrayList<>();
        for (Element element : sqlElements) {
            // Missing Separator falls back to ";" and missing ErrorLevel to an empty string; Type,
            // dbkey and Plugin are passed on as read.
            String type = element.attributeValue("Type");
            String separator = element.attributeValue("Separator");
            if (separator == null) {
                separator = ";";
            }
            String errorLevel = element.attributeValue("ErrorLevel");
            if (errorLevel == null) {
                errorLevel = "";
            }
            String dbKey = element.attributeValue("dbkey");
            String plugin = element.attributeValue("Plugin");
            String sql = element.getText();
            for (Entry<String, String> entry : sqlInfo.entrySet()) {
                // The element text is a path fragment; a preInfo key matches when it contains that
                // text, so one element can match several scripts.
                if (!entry.getKey().contains(sql)) {
                    continue;
                }
                executedSqlList.add(entry.getKey());
                String sqlContext = sqlInfo.get(entry.getKey());
                // This local map shadows the task's params field; it carries only the deploy
                // options for this single script.
                Map<String, Object> params = new HashMap<>();
                params.put("type", type);
                params.put("dbkey", dbKey);
                params.put("el", errorLevel);
                sql = element.getText();
                // Removes the folder prefix and one separator character, e.g. "dbschema/a.sql"
                // becomes "a.sql"; the preinsdata prefix is removed only when the text has no
                // dbschema and the key is a preinsdata script.
                if (sql.contains(DBSCHEMA)) {
                    sql = sql.substring(DBSCHEMA.length() + 1);
                } else if (entry.getKey().contains(PREINSDATA)) {
                    sql = sql.substring(PREINSDATA.length() + 1);
                }
                params.put("ksqlname", sql);
                params.put("version", version);
                params.put("appname", appName);
                params.put("pkname", pkname);
                if (StringUtils.isNotBlank(plugin)) {
                    params.put("plugin", plugin);
                }
                Map<String, Object> exexMap = new HashMap<>();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(sqlContext.getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8))) {
                    // readerSql also checks each statement with checkPortalSchemeSql; a
                    // KDException from that check lands in the catch below and is reported as an
                    // invalid file.
                    List<String> sqlList = readerSql(br, separator);
                    if (CollectionUtils.isEmpty(sqlList)) {
                        result.add(wrapResult("error", schemeName,
                                ResManager.loadKDString("SQL为空，执行失败。", "PortalSchemeImportTask_8",
                                        BOS_PORTAL_PLUGIN)));
                        continue;
                    }
                    exexMap = ((DeployService) ServiceFactory.getService(DeployService.class))
                            .deploySql(params, sqlList);
                    logger.info("exeSql exexMap:" + JSON.toJSONString(exexMap));
                    // A false "success" flag records the whole deploy response as JSON in the
                    // failure message.
                    if (!(Boolean) exexMap.get("success")) {
                        String resString = JSON.toJSONString(exexMap);
                        result.add(wrapResult("error", schemeName, resString));
                        continue;
                    }
                    String errorInfo = (String) exexMap.get("errorinfo");
                    String checkInfo = (String) exexMap.get("checkinfo");
                    // Both infos blank counts as success; a checkinfo that says the script was
                    // already run, or that names this script, is reported as already imported; any
                    // other checkinfo is a success with that text attached.
                    if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                        result.add(wrapResult("success", schemeName, ""));
                    } else if (StringUtils.isNotBlank(checkInfo)) {
                        if (checkInfo.contains(ResManager.loadKDString("已被执行过",
                                "PortalSchemeImportTask_9", BOS_PORTAL_PLUGIN))
                                || checkInfo
                                .contains(sql)) {
                            result.add(wrapResult("error", schemeName,
                                    ResManager.loadKDString("已导入，无需重复导入。",
                                            "PortalSchemeImportTask_4", BOS_PORTAL_PLUGIN)));
                        } else {
                            result.add(wrapResult("success", schemeName,
                                    getSuccessMsg() + checkInfo));
                        }
                    } else {
                        result.add(wrapResult("error", schemeName, errorInfo));
                    }
                } catch (Exception e) {
                    String infoMsg = "exeSql error";
                    // The deploy response is added to the log only when it was filled in before
                    // the exception.
                    if (exexMap != null && !exexMap.isEmpty()) {
                        infoMsg += JSON.toJSONString(exexMap);
                    }
                    logger.info(infoMsg, e);
                    result.add(wrapResult("error", schemeName,
                            ResManager.loadKDString("文件不合法，不允许导入。",
                                    "PortalSchemeImportTask_6", BOS_PORTAL_PLUGIN)));
                }
            }
        }
        // Removing the scripts run here from the caller's preInfo map is what stops
        // executeSchemeData from running them again for the next app element.
        if (sqlInfo != null && sqlInfo.size() > 0) {
            for (String executedSql : executedSqlList) {
                sqlInfo.remove(executedSql);
            }
        }
        return result;
    }

    /**
     * Builds the result entry that dealResult groups on; code is always "success" or "error" in
     * this class.
     */
    private Map<String, String> wrapResult(String code, String schemeName, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("schemeName", schemeName);
        map.put("msg", msg);
        return map;
    }

    private List<String> readerSql(BufferedReader br, String separator) throws Exception {
        List<String> sqlList = new ArrayList<>();
        String line;
        boolean isFirstLine = true;
        StringBuilder sb = new StringBuilder();
        boolean commentLine = false;
        while ((line = br.readLine()) != null) {
            if (line.length() <= 0) {
                continue;
            }
            // strip a leading byte order mark
            if (isFirstLine && (line.charAt(0) == '\ufeff')) {
                line = line.substring(1);
                isFirstLine = false;
            }
            String temp = line.trim();
            if (commentLine) {
                if (temp.endsWith("*/")) {
                    commentLine = false;
                }
                continue;
            } else if (temp.startsWith("/*")) {
                if (!temp.endsWith("*/")) {
                    commentLine = true;
                }
                continue;
            } else if (temp.startsWith("--")) {
                continue;
            }
            boolean isSeparator = temp.endsWith(separator);
            // a "GO" separator line is not part of the statement itself
            if ((!isSeparator || !"GO".equals(separator)) && !StringUtils.isBlank(temp)) {
                sb.append(" ").append(line).append(" ");
            }
            if (isSeparator) {
                // For an insert of a 'bos_card_qing' card, the JSON from the first "'{" to the
                // last "}'" (braces kept, quotes dropped) is sent to invokeBOSService and replaced
                // by its result, e.g. '{"a":1}' hands {"a":1} to the service.
                String curSql = sb.toString();
                if (curSql.contains("INSERT INTO t_bas_cardconfig") && curSql
                        .contains("'bos_card_qing'")) {
                    int startIndex = curSql.indexOf("'{");
                    int endIndex = curSql.lastIndexOf("}'");
                    String configJsonStr = curSql.substring(startIndex + 1,
                            endIndex + 1);
                    String resultStr = invokeBOSService(configJsonStr);
                    sb.replace(startIndex + 1, endIndex + 1, resultStr);
                }
                String sql = sb.toString();
                // checkPortalSchemeSql either returns true or throws, so a statement is either
                // kept or the whole script fails.
                if (checkPortalSchemeSql(sql)) {
                    sqlList.add(sql);
                }
                // The builder is reset after each separator so every statement starts empty.
                sb = new StringBuilder();
            }

        }
        return sqlList;
    }

    /**
     * Splits on ";" and parses each piece with the KSQL parser; delete, insert, update and select
     * must target one of the four allowed tables, and any other kind of statement throws.
     */
    private boolean checkPortalSchemeSql(String sql) throws ParserException {
        if (StringUtils.isBlank(sql)) {
            return true;
        }
        String[] sqlArr = sql.split(";");
        for (String oneSql : sqlArr) {
            if (StringUtils.isBlank(oneSql)) {
                continue;
            }
            SqlStmtParser sqlStmtParser = new SqlStmtParser(oneSql);
            SqlStmt sqlStmt = sqlStmtParser.stmt();
            String tableName;
            if (sqlStmt instanceof SqlDeleteStmt) {
                SqlDeleteStmt sqlDeleteStmt = (SqlDeleteStmt) sqlStmt;
                // Delete, select and update read their target table as a plain table source; a
                // source of another type fails the cast, which also rejects the script.
                SqlTableSource sts = (SqlTableSource) sqlDeleteStmt.delete.tableSource;
                tableName = sts.name;
            } else if (sqlStmt instanceof SqlInsertStmt) {
                SqlInsertStmt sqlInsertStmt = (SqlInsertStmt) sqlStmt;
                tableName = sqlInsertStmt.insert.tableName;
            } else if (sqlStmt instanceof SqlUpdateStmt) {
                SqlUpdateStmt sqlUpdateStmt = (SqlUpdateStmt) sqlStmt;
                tableName = sqlUpdateStmt.update.updateTable.name;
            } else if (sqlStmt instanceof SqlSelectStmt) {
                SqlSelectStmt sqlSelectStmt = (SqlSelectStmt) sqlStmt;
                SqlSelect sqlSelect = (SqlSelect) sqlSelectStmt.select;
                SqlTableSource sqlTableSource = (SqlTableSource) sqlSelect.tableSource;
                tableName = sqlTableSource.name;
            } else {
                throw new KDException(new ErrorCode("checkPortalSchemeSql error", "Illega sql"));
            }
            // The comparison is case-insensitive through toLowerCase, e.g. T_BAS_CARDCONFIG
            // passes.
            if (!portalSchemeTables.contains(tableName.toLowerCase())) {
                throw new KDException(new ErrorCode("checkPortalSchemeSql fail", "Illega sql"));
            }
        }
        return true;
    }

    /**
     * Calls the "switchHomepageCardPathToId" method of the qing app's QingService with the card
     * JSON and uses its String result as the new JSON text.
     */
    private String invokeBOSService(String configJsonStr) {
        return (String) DispatchServiceHelper.invokeBOSService("qing", "QingService",
                "switchHomepageCardPathToId", new Object[]{configJsonStr});
    }

}
