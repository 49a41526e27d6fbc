package com.soltenix.mobilemonitor.applet.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.soltenix.mobilemonitor.applet.core.AppletConfigFile;
import com.soltenix.mobilemonitor.applet.core.AppletConfigValue;
import com.soltenix.mobilemonitor.applet.core.Language;
import com.soltenix.mobilemonitor.applet.core.Manifest;
import com.soltenix.mobilemonitor.common.AtomicFile;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.common.User;
import com.soltenix.mobilemonitor.ui.SurveyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles all applet relevant utilities and functions
 *
 */
public final class AppletUtils {
    private static final String LOG_TAG = AppletUtils.class.getName();

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppletUtils() {

    }

    /**
     * Will iterate over a given list of zip files containg applets and will
     * unzip the files.
     *
     * @param appletsToUnzip A list of zip files
     */
    public static void unzipApplets(final Set<String> appletsToUnzip, final Context context) {
        // getFilesDir() has no trailing slash, so FOLDER supplies the leading one, and each applet
        // is extracted to <files>/www/applets/<name>/.
        final String appletsFolder = context.getFilesDir() + AppletValues.FOLDER;

        for (String fileName : appletsToUnzip) {
            // A bare uid is wrapped only when it carries neither the prefix nor the suffix. For
            // example, "com.soltenix.applet.core" becomes "applet_com.soltenix.applet.core.zip", while
            // a name with just one of them is passed on unchanged.
            if (!fileName.startsWith(AppletValues.APPLET_CONTAINER_PREFIX)
                    && !fileName.endsWith(AppletValues.APPLET_CONTAINER_SUFFIX)) {
                fileName = AppletValues.APPLET_CONTAINER_PREFIX + fileName + AppletValues.APPLET_CONTAINER_SUFFIX;
            }

            // The folder name is the container name with the prefix and suffix stripped, so the
            // example above extracts into "com.soltenix.applet.core/".
            final String targetFolderName = fileName.replace(AppletValues.APPLET_CONTAINER_PREFIX, "").replace(
                    AppletValues.APPLET_CONTAINER_SUFFIX, "");
            // Each container is extracted on its own. A failure in one is logged inside
            // unzipApplet, and the loop goes on with the next.
            unzipApplet(fileName, appletsFolder + targetFolderName + AppletValues.SEPERATOR, context);
        }
    }

    /**
     * Unzips the given applet container into the given location.
     * Directory entries are skipped.
     *
     * @param zipFilename name of the zipfile
     * @param location    location for the extracted files
     */
    private static void unzipApplet(final String zipFilename, final String location, final Context context) {
        int size;
        final int buffer = 1024;
        ZipInputStream zipIn = null;
        ZipEntry zipFile = null;
        try {
            // The container is read by name from the app's private files directory, not from
            // assets. A missing file ends in the catch below, and nothing is extracted.
            final InputStream istr = context.openFileInput(zipFilename);
            istr.available();

            zipIn = new ZipInputStream(istr);

            // iterate over all zip entries
            while ((zipFile = zipIn.getNextEntry()) != null) {
                LeoLog.d(LOG_TAG, String.format("Unzipping '%s'", zipFile.getName()));
                if (!zipFile.isDirectory()) {
                    // Entry names are relative paths, so location must end with a separator;
                    // unzipApplets passes it with a trailing "/".
                    final File targetFile = new File(location + zipFile.getName());

                    // skip entries that would be written outside of the target location
                    if (!targetFile.getCanonicalPath().startsWith(
                            new File(location).getCanonicalPath() + File.separator)) {
                        LeoLog.e(LOG_TAG, "Skipping zip entry outside of target folder '" + zipFile.getName() + "'");
                        zipIn.closeEntry();
                        continue;
                    }

                    // The whole entry is buffered in memory and only then written, so the target
                    // file is replaced in a single write instead of being streamed piecemeal.
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final byte[] buff = new byte[buffer];

                    while ((size = zipIn.read(buff)) != -1) {
                        baos.write(buff, 0, size);
                    }

                    final byte[] datawithoutMetadata = baos.toByteArray();
                    zipIn.closeEntry();

                    IOUtils.writeAtomicFile(targetFile, datawithoutMetadata, context,
                            Boolean.FALSE);
                }
            }
        } catch (final Exception ex) {
            // Any exception stops the whole archive: entries already written stay on disk, and
            // later ones are not extracted. zipFile names the last entry reached and is null only
            // if the failure came before the first entry.
            if (zipFile == null) {
                LeoLog.e(LOG_TAG, "Problem to unzip applet '" + location + "'. " + CommonUtils.getErrorMessage(ex));
            } else {
                LeoLog.e(LOG_TAG, "Problem to unzip applet '" + location + "'. " + CommonUtils.getErrorMessage(ex)
                        + " with file '" + zipFile.getName() + "'");
            }
        } finally {
            // Closing the zip stream also closes the file stream it wraps.
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (final IOException ex) {
                    LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(ex));
                }
            }
        }
    }

    /**
     * Copies one asset to <files>/<destinationFolder>/<filename>, keeping the asset's relative
     * path. A null destinationFolder means the files directory itself. Errors are logged, never
     * thrown.
     */
    public static void copyFileFromAssetsToLocalStorage(final String filename, final String destinationFolder,
                                                        final Context context) {
        LeoLog.d(LOG_TAG, "Copy file '" + filename + "'");
        String additionalDestinationFolder = destinationFolder;

        if (additionalDestinationFolder == null) {
            additionalDestinationFolder = "";
        }

        final AssetManager manager = context.getAssets();

        InputStream ins = null;

        try {
            ins = manager.open(filename);
            final byte[] data = new byte[ins.available()];
            ins.read(data);

            // Slashes are added on both sides of the folder, so doubled ones are collapsed. A null
            // folder turns "<files>//a.js" into "<files>/a.js", and "www/applets/" turns
            // "<files>/www/applets//x" into "<files>/www/applets/x".
            final String destPath = (context.getFilesDir() + "/" + additionalDestinationFolder + "/" + filename)
                    .replace("//", "/");
            IOUtils.writeAtomicFile(new File(destPath), data, context, Boolean.FALSE);
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(ex));
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (final IOException ex) {
                    LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(ex));
                }
            }
        }
    }

    /**
     * Walks the whole asset tree from its root and copies every applet file into www/applets/.
     */
    public static void copyAppletsFilesForDebugging(final Context context) {
        copyFileOrDir("", context);
    }

    /**
     * Recursive step. path is relative to the asset root, and "" stands for the root itself.
     */
    private static void copyFileOrDir(final String path, final Context context) {
        final AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            // Listed before the open below, so that the children are already at hand for the
            // recursion when open throws.
            assets = assetManager.list(path);
            // opening fails with FileNotFoundException for directories
            assetManager.open(path).close();
            // Only assets whose path contains the applet namespace are copied; everything else is
            // visited but ignored.
            if (path.contains("com.soltenix.applet")) {
                copyFileFromAssetsToLocalStorage(path, "www/applets/", context);
            }
        } catch (final FileNotFoundException e) {
            // A FileNotFoundException with a null listing leaves nothing to recurse into.
            if (assets == null) {
                return;
            } else {
                for (final String asset : assets) {
                    String p;
                    // At the root no leading "/" is added, since asset paths are relative ("x",
                    // not "/x").
                    if (!path.equalsIgnoreCase("")) {
                        p = path + "/" + asset;
                    } else {
                        p = asset;
                    }
                    copyFileOrDir(p, context);
                }
                return;
            }
        } catch (final IOException ex) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(ex));
        }
    }

    /**
     * Gson maps JSON keys onto these public field names, so renaming a field changes which JSON is
     * understood.
     */
    public static class SurveyResult {
        public List<Event> events;
        public boolean show;
    }

    /**
     * Shape of the persisted event file, {"events": [...]}, the same as EMPTY_JSON_EVENT_STRING.
     */
    public static class Events {
        public List<Event> events;

        public Events(final List<Event> events) {
            this.events = events;
        }
    }

    /**
     * Field names are the JSON keys in event files and survey results, so renaming them breaks
     * files already stored.
     */
    public static final class Event {
        public String timestamp;
        public int eventtype;
        public String data;
        public boolean isTestEvent;

        /**
         * Gson uses this no-arg constructor, so keys missing from the JSON keep these defaults:
         * empty timestamp and data, event type -1, and not a test event.
         */
        public Event() {
            this("", -1, "");
        }

        public Event(final String timestamp, final int eventType, final String data) {
            this.timestamp = timestamp;
            this.eventtype = eventType;
            this.data = data;
        }

        public Event(final String timestamp, final int eventType, final String data, final boolean isTestEvent) {
            this(timestamp, eventType, data);
            this.isTestEvent = isTestEvent;
        }
    }

    /**
     * Returns false for null, empty or malformed input and when "show" is absent. Gson yields null
     * for null or empty input, and the resulting NullPointerException is caught.
     */
    public static boolean showAppletUI(final String suggestedResult) {
        boolean showUI = Boolean.FALSE;

        try {
            final Gson gson = new Gson();
            final SurveyResult result = gson.fromJson(suggestedResult, SurveyResult.class);
            showUI = result.show;
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, "Error while reade json string. " + CommonUtils.getErrorMessage(ex));
        }

        return showUI;
    }

    /**
     * Writes the given list of events to the event-file. If requested, the
     * events are appended to the events already stored in the file.
     *
     * @param events           the event list that will be stored into the file
     * @param appletFoldername location of the applet that the given event-file belongs to.
     * @param eventsFilename   filename
     * @param appendToFile     indicates whether list should be simple overwrite or appended in
     *                         case of an existing one.
     */
    public static void persistEventsToJson(final Context context, final List<Event> events, final String appletFoldername,
                                           final String eventsFilename, final boolean appendToFile) {
        Events newEvents = new Events(events);

        // Appending rewrites the whole file, with existing events first and new ones after. A
        // missing or unreadable file reads as an empty list, so appending then acts like
        // overwriting.
        if (appendToFile) {
            final List<Event> eventList = AppletUtils.readEventsFromJsonFile(context, appletFoldername,
                    eventsFilename);
            eventList.addAll(events);
            newEvents = new Events(eventList);
        }

        writeEventsToJson(context, newEvents, appletFoldername, eventsFilename);
    }

    /**
     * Reads from given json string the events and stores them in a list that
     * will return.
     *
     * @param suggestedResults json string that contains an array if events
     * @return A list of events or emty list if nothin could read.
     */
    public static List<Event> readEventsFromJsonString(final String suggestedResults) {
        // Never returns null. Only the "events" key of the survey result is used; "show" is
        // ignored.
        final List<Event> eventList = new ArrayList<Event>();

        try {
            final Gson gson = new Gson();
            final SurveyResult result = gson.fromJson(suggestedResults, SurveyResult.class);
            if (result.events != null) {
                eventList.addAll(result.events);
            }
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, "Error while reading event list from json string. " + CommonUtils.getErrorMessage(ex));
        }

        return eventList;
    }

    /**
     * Returns an empty list for a missing, empty or malformed file. Empty content makes Gson
     * return null, hence the null check.
     */
    private static List<Event> readEventsFromJsonFile(final Context context, final String appletFoldername,
                                                      final String eventsFileName) {
        final String fileNameToRead = AppletValues.FOLDER + appletFoldername + AppletValues.DATA_FOLDER
                + eventsFileName;
        final List<Event> eventList = new ArrayList<Event>();
        try {
            final String json = IOUtils.readFileFromPath(context, fileNameToRead, Boolean.TRUE);

            final Gson gson = new Gson();
            final Events result = gson.fromJson(json, Events.class);
            if (result != null && result.events != null) {
                eventList.addAll(result.events);
            }
        } catch (final Exception ex) {
            //do not throw an exception; tell user about exception via Log
            LeoLog.e(LOG_TAG, "Error while reading event list from json string. " + CommonUtils.getErrorMessage(ex));
        }

        return eventList;
    }

    // saves the given event list as json string to the given filename
    private static void writeEventsToJson(final Context context, final Events events, final String appletFolderName,
                                          final String fileName) {
        final String filenameToWrite = context.getFilesDir() + "/" + AppletValues.FOLDER + appletFolderName
                + AppletValues.DATA_FOLDER + fileName;
        final File file = new File(filenameToWrite);
        final Gson gson = new Gson();
        // The whole Events object is serialized, so the file always holds the complete list; an
        // empty list is written as {"events":[]}.
        final String stringResult = gson.toJson(events);

        try {
            // getBytes() uses the platform default charset, UTF-8 on Android. A failed write is
            // only logged, and the events passed in are then not stored.
            IOUtils.writeAtomicFile(file, stringResult.getBytes(), context, Boolean.TRUE);
        } catch (final IOException ex) {
            LeoLog.e(LOG_TAG, String.format("Error while writing evets file '%s' for applet. ", filenameToWrite));
        }
    }

    /**
     * Saves useres data as json string in the defined filepath
     *
     * @param context            context
     * @param userDataProperties UserDataProperties object
     * @param appletFolderName   location of the applet that the given file belongs to
     * @param userDataFileName   filename of which UserDataProperties object is writen to.
     */
    public static void writeUserDataToJson(final Context context, final SurveyActivity.UserDataProperties userDataProperties,
                                           final String appletFolderName, final String userDataFileName) {
        String filenameToWrite = context.getFilesDir() + "/" + AppletValues.FOLDER + appletFolderName +
                AppletValues.DATA_FOLDER + userDataFileName;
        File file = new File(filenameToWrite);
        Gson gson = new Gson();

        String stringResult = gson.toJson(userDataProperties);
        LeoLog.w(LOG_TAG, "writing string result: " + stringResult);

        try {
            // The full object replaces any previous content of the file.
            IOUtils.writeAtomicFile(file, stringResult.getBytes(), context, Boolean.TRUE);
        } catch (IOException ex) {
            LeoLog.e(LOG_TAG, String.format("Error while writing evets file '%s' for applet. ", filenameToWrite));
        }
    }

    /**
     * Checks the existence of a manifest file in an applet folder
     *
     * @param context
     * @param appletDirectoryName
     * @return true - file exists, false - file does not exist
     */
    public static boolean manifestExists(final Context context, final String appletDirectoryName) {
        // Resolves to <files>/www/applets/<appletDirectoryName>/manifest.json. Only existence is
        // checked, not whether the content parses.
        final String manifestPath = context.getApplicationContext().getFilesDir()
                + AppletValues.FOLDER + appletDirectoryName + AppletValues.SEPERATOR + AppletValues.MANIFEST_FILENAME;

        if (manifestPath != null && manifestPath.length() > 0) {
            final File manifestFile = new File(manifestPath);
            if (manifestFile != null && manifestFile.exists()) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Loads the manifest from the file system for the given applet. This method expects the resources to be
     * stored in the local file system and located based on the 'www/applets/' sub folder.
     *
     * @param context             Context
     * @param appletDirectoryName Name of the applet's directory. Must not be UID.
     * @return Instance of Manifest for given applet or null if no proper manifest could be found
     */
    public static Manifest getManifest(final Context context, final String appletDirectoryName) {
        LeoLog.d(LOG_TAG, "Loading manifest from '" + appletDirectoryName + "'");

        try {
            final String appManifestFileName = context.getApplicationContext().getFilesDir()
                    + AppletValues.FOLDER + appletDirectoryName + AppletValues.SEPERATOR + AppletValues.MANIFEST_FILENAME;
            final File manifestFile = new File(appManifestFileName);

            // Returns null when the manifest is missing, unreadable, empty (Gson returns null and
            // isValid() throws) or fails isValid().
            if (manifestFile.exists()) {
                final AtomicFile file = new AtomicFile(manifestFile, context);
                final byte[] stringBytes = file.readFully();
                final String manifestContent = new String(stringBytes, "UTF-8");

                final Gson gson = new Gson();
                Manifest manifest = gson.fromJson(manifestContent, Manifest.class);

                //Finally checking, if provided manifest is a valid one.
                if (!manifest.isValid()) {
                    manifest = null;
                }

                return manifest;
            }
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, "Loading manifest failed. " + CommonUtils.getErrorMessage(ex));
        }

        return null;
    }

    /**
     * Loads the default user json file for the applet
     *
     * @param context             Context
     * @param appletDirectoryName Name of the applet's directory. Must not be UID.
     * @return Instance of User for given applet or null.
     */
    public static User getDefaultUser(final Context context, final String appletDirectoryName) {
        LeoLog.d(LOG_TAG, "Loading default user from '" + appletDirectoryName + "'");

        try {
            final String defaultUserFileName = context.getApplicationContext().getFilesDir()
                    + AppletValues.FOLDER + appletDirectoryName + AppletValues.SEPERATOR + AppletValues.DEFAULT_USER_FILENAME;
            final File defaultUserFile = new File(defaultUserFileName);

            // Unlike getManifest, no validity check is made. Whatever Gson produces is returned,
            // and an empty file yields null.
            if (defaultUserFile.exists()) {
                final AtomicFile file = new AtomicFile(defaultUserFile, context);
                final byte[] stringBytes = file.readFully();
                final String defaultUserFileContent = new String(stringBytes, "UTF-8");

                final Gson gson = new Gson();
                return gson.fromJson(defaultUserFileContent, User.class);
            }
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, "Loading default user failed. " + CommonUtils.getErrorMessage(ex));
        }

        return null;
    }

    /**
     * Returns a Language instance for given applet and language
     *
     * @param context             Context
     * @param appletDirectoryName Name of the applet's directory. Must not be UID.
     * @param locale              Two digit locale run the system is on.
     * @return Instance of a Language for the given settings
     */
    public static Language getLanguage(final Context context, final String appletDirectoryName, final String locale) {
        // Locale "de" gives "locales.de.json" in the applet's localization folder. No other locale
        // is tried here; a missing file returns null.
        final String localeFileName = AppletValues.LOCALES_FILENAME_PREFIX + "." + locale + ".json";
        LeoLog.d(LOG_TAG, "Loading language file '" + localeFileName + "' from '" + appletDirectoryName + "'");

        try {
            final String appLocaleFileName = context.getApplicationContext().getFilesDir()
                    + AppletValues.FOLDER + appletDirectoryName + AppletValues.SEPERATOR
                    + AppletValues.LOCALIZATION_FOLDER + localeFileName;
            final File localeFile = new File(appLocaleFileName);

            if (localeFile.exists()) {
                final AtomicFile file = new AtomicFile(localeFile, context);
                final byte[] stringBytes = file.readFully();
                final String localeFileContent = new String(stringBytes, "UTF-8");

                final Gson gson = new Gson();
                return gson.fromJson(localeFileContent, Language.class);
            }
        } catch (final Exception ex) {
            LeoLog.e(LOG_TAG, "Loading language file '" + localeFileName + "' failed. " + CommonUtils.getErrorMessage(ex));
        }

        return null;
    }

    /**
     * Parses XML text into a DOM. Returns null on any parse error and never throws.
     */
    public static Document getDomElement(final String appletConfXml) {
        Document doc = null;
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            final DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            final InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(appletConfXml));
            doc = db.parse(is);

        } catch (final ParserConfigurationException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            return null;
        } catch (final SAXException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            return null;
        } catch (final IOException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            return null;
        }
        return doc;
    }

    /**
     * Returns null, not a partial result, when the XML does not parse or any <applet> element
     * lacks surveyId, majorVersion or minorVersion. The missing attribute throws, and the catch
     * discards everything read so far.
     */
    public static AppletConfigFile getCurrentAppletConfigurationFromXml(final String appletConfXml) {
        AppletConfigFile appletConfigFile = null;
        try {
            final Document document = AppletUtils.getDomElement(appletConfXml);

            appletConfigFile = new AppletConfigFile();

            final List<AppletConfigValue> appletConfigValueList = appletConfigFile.getAppletConfigValues();

            // Matches <applet> elements at any depth.
            final NodeList nodeList = document.getElementsByTagName("applet");

            for (int i = 0; i < nodeList.getLength(); i++) {
                final AppletConfigValue value = new AppletConfigValue();
                final Node node = nodeList.item(i);
                final NamedNodeMap attributes = node.getAttributes();

                // surveyId is stored as the applet's uid.
                value.setUid(attributes.getNamedItem("surveyId").getNodeValue());
                value.setMajorVersion(attributes.getNamedItem("majorVersion").getNodeValue());
                value.setMinorVersion(attributes.getNamedItem("minorVersion").getNodeValue());
                appletConfigValueList.add(value);
            }

        } catch (final Exception e) {
            LeoLog.e(LOG_TAG, "Error while parsing appletConfig.xml content. Error: " + CommonUtils
                    .getErrorMessage(e));
            return null;
        }

        return appletConfigFile;
    }

    /**
     * True only when the new version is strictly greater as an integer: "10" vs "9" gives true,
     * and "3" vs "3" gives false. Null or non-integer input such as "1.2" is logged and yields
     * false.
     */
    public static Boolean compareAppletVersions(final String versionNewApplet, final String versionOldApplet) {
        Boolean result = Boolean.FALSE;
        try {
            final int versionNewAppAsInt = Integer.parseInt(versionNewApplet);
            final int versionOldAppAsInt = Integer.parseInt(versionOldApplet);
            if (versionNewAppAsInt > versionOldAppAsInt) {
                result = true;
            } else
            {
                result = false;
            }
        } catch (final Exception e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        }
        return result;
    }

    /**
     * Removes only top-level files whose names both start with "applet_" and end with ".zip".
     * Extracted folders are left untouched.
     */
    public static void deleteAppletZipFiles(final Context context) {
        final String[] fileList = context.fileList();

        for (final String file : fileList) {
            if (file.startsWith(AppletValues.APPLET_CONTAINER_PREFIX)
                    && file.endsWith(AppletValues.APPLET_CONTAINER_SUFFIX)) {
                context.deleteFile(file);
            }
        }
    }

    /**
     * Recursively deletes directory.
     *
     * @param path Path for the directory that will be deleted.
     * @return true or false, if deletion of directory was successful
     */
    public static boolean deleteDirectory(final File path) {
        // Children are deleted first because File.delete() fails on a non-empty directory. Results
        // of the nested deletes are ignored; the return value reflects only the final delete of
        // path itself, which is false when path does not exist.
        if (path.exists()) {
            final File[] files = path.listFiles();
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * For given map of applets this method will remove the files for any locally stored
     * applets.
     *
     * @param context         Context
     * @param appletsToDelete Applets that will be removed. Contains the uid and if stats should be cleared or not.
     */
    public static void deleteApplets(final Context context, final Map<String, Boolean> appletsToDelete) {
        // The key is used both as the applet's folder name under www/applets and as the suffix of
        // its Configuration keys.
        for (final Map.Entry<String, Boolean> entry : appletsToDelete.entrySet()) {
            final String appletUid = entry.getKey();
            final String path = context.getFilesDir() + AppletValues.FOLDER + appletUid;

            // reset stored values of the applet
            Configuration.persist(context, AppletValues.SURVEY_IN_PRESENTATIONMODE_PREFIX + appletUid, "false");
            Configuration.persist(context, AppletValues.SURVEY_NEXT_NOTIFICATION_TIME_PREFIX + appletUid, "-1");

            // When the value is true, the answer counter is reset to "0" as well; otherwise it
            // survives the deletion.
            if (appletsToDelete.get(appletUid)) {
                Configuration.persist(context, AppletValues.SURVEY_SUCCESSFULL_ANSWER_COUNTER_PREFIX + appletUid, "0");
            }

            // Settings are reset before the files are removed, and they stay reset even if the
            // deletion fails.
            deleteDirectory(new File(path));
            LeoLog.d(LOG_TAG, "Deleted local applet '" + appletUid + "'");
        }
    }

    /**
     * Returns an indicator, if an applet core is provided by assets as a zip file or not
     *
     * @param context
     * @return True if applet core resource can be found; otherwise false
     */
    public static boolean isAppletCoreProvided(final Context context) {
        final AssetManager manager = context.getAssets();

        try {
            // Only the asset root is searched, case-insensitively, for
            // "applet_com.soltenix.applet.core.zip"; a container in a subfolder is not found. An
            // error while listing the assets gives false.
            final String[] assets = manager.list("");

            if (assets != null && assets.length > 0) {
                for (final String file : assets) {
                    if (file.equalsIgnoreCase(AppletValues.APPLET_CONTAINER_PREFIX
                            + AppletValues.APPLET_UID_CORE
                            + AppletValues.APPLET_CONTAINER_SUFFIX)) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (final IOException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        }

        return Boolean.FALSE;
    }
}
