package com.soltenix.mobilemonitor.applet.core;

import android.webkit.JavascriptInterface;

import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.io.File;
import java.io.IOException;

/**
 * The AbstractAppletWebviewCommunication is responsible for the communication with the
 * underlying applet. It provides the javascript interfacing methods for an applet's web view.
 */
public abstract class AbstractAppletWebviewCommunication implements AppletWebviewCommunication
{
    private static final String LOG_TAG = AbstractAppletWebviewCommunication.class.getName();

    /**
     * This method can be called by the applet javascript to read events. It reads
     * only events from the local applet specific storage (meaning the data folder).
     *
     * @param filename The name of the file with the events saved inside this json.
     * @return The resultant json string to be processed by the applet.
     */
    @JavascriptInterface
    @Override
    public final String getEventsFromFile(String filename)
    {
        // filename comes from the page's JavaScript. The canonical-path check below rejects names
        // such as "../x" that resolve outside the data folder.
        final String dataFolderPath = this.getContext().getFilesDir() + "/www/applets/" + this.getAppletUid() + "/data";
        final String path = dataFolderPath + "/" + filename;
        String content = "";

        try
        {
            if (isInsideFolder(new File(dataFolderPath), new File(path)))
            {
                content = IOUtils.readFileFromPath(this.getContext(), path, Boolean.TRUE);
            }
            else
            {
                LeoLog.e(LOG_TAG, "File '" + filename + "' is not located in the applet's data folder.");
            }
        }
        catch (IOException e)
        {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
        }

        // A rejected name, a read error or an empty file all yield an empty events object instead
        // of an empty string.
        if (content.equalsIgnoreCase(""))
        {
            content = "{\"events\": []}";
        }

        return content;
    }

    /**
     * This method can be called by the applet's javascript for logging purposes.
     *
     * @param msg The message that should get logged.
     */
    @JavascriptInterface
    @Override
    public final void log(String msg)
    {
        LeoLog.i("Web Console", msg);
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        final String folderPath = folder.getCanonicalPath();
        final String filePath = file.getCanonicalPath();

        // The appended separator stops a sibling folder such as "data2" from matching "data". The
        // folder itself does not count as inside.
        return filePath.startsWith(folderPath + File.separator);
    }
}
