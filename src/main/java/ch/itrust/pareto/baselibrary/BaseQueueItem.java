package ch.itrust.pareto.baselibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class handles all actions in regard to a queue item (task) of the application.
 */
public class BaseQueueItem implements Parcelable {
    /**
     * Size in bytes of the copy buffer used when writing ZIP entries.
     */
    private final static int BUFFER = 2048;

    private int id;
    private String date;
    private String action;
    private String actionParameters;
    private String filePath;
    private ArrayList<String> files;

    public BaseQueueItem() {
        files = new ArrayList<String>();

        // An id of -1 marks an item not yet read from the database.
        this.id = -1;
        this.date = "";
        this.action = "";
        this.actionParameters = "";
        this.filePath = "";
    }

    /**
     * Fields must be read in the same order writeToParcel writes them; the files list is not
     * parceled and stays null here.
     */
    private BaseQueueItem(Parcel task) {
        this.id = task.readInt();
        this.date = task.readString();
        this.action = task.readString();
        this.actionParameters = task.readString();
        this.filePath = task.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only id, date, action, parameters and file path travel through a Parcel; added files do not.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(date);
        out.writeString(action);
        out.writeString(actionParameters);
        out.writeString(filePath);
    }

    public static final Parcelable.Creator<BaseQueueItem> CREATOR = new Parcelable.Creator<BaseQueueItem>() {
        public BaseQueueItem createFromParcel(Parcel in) {
            return new BaseQueueItem(in);
        }

        public BaseQueueItem[] newArray(int size) {
            return new BaseQueueItem[size];
        }
    };

    /**
     * Get the ID of this item.
     */
    public int getId() {
        return id;
    }

    /**
     * Set the ID of this item.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the date of this item.
     */
    public String getDate() {
        return date;
    }

    /**
     * Set the date of this item.
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Get the corresponding action.
     */
    public String getAction() {
        return action;
    }

    /**
     * Set the corresponding action.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Get the parameters of this item.
     */
    public String getActionParameters() {
        return actionParameters;
    }

    /**
     * Set the parameters of this item.
     */
    public void setActionParameters(String actionParameters) {
        this.actionParameters = actionParameters;
    }

    /**
     * Get the file path of this item.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Set the file path.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Add a new file to the current entry.
     */
    public void addFile(String filePath) {
        files.add(filePath);

        // The files list replaces the single file path until createZip is run.
        this.filePath = "";
    }

    /**
     * Create a new ZIP file from all entries of the array files.
     * With a single entry, that file's path is used directly.
     */
    public void createZip(String zipFilepath) {
        // With no files added, the file path is left unchanged.
        try {
            if (files.size() > 1) {
                // The argument is treated as a directory; a trailing slash is added before the
                // file name.
                if (!zipFilepath.endsWith("/"))
                {
                    zipFilepath += "/";
                }

                // Get zip filepath
                Long tsLong = System.currentTimeMillis();
                String timestamp = tsLong.toString();
                // The ZIP name is the MD5 of the current time in milliseconds.
                zipFilepath += BaseUtil.md5(timestamp);

                // Open new zip file stream
                FileOutputStream dest = new FileOutputStream(zipFilepath);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

                byte data[] = new byte[BUFFER];

                for (int i = 0; i < files.size(); i++) {
                    String filepath = files.get(i);
                    FileInputStream fi = new FileInputStream(filepath);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                    // Entries keep only the name after the last slash, so files with equal names
                    // in different folders clash.
                    ZipEntry entry = new ZipEntry(filepath.substring(filepath.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }

                    origin.close();
                }

                out.close();

                this.filePath = zipFilepath;
            }
            else if (files.size() == 1) {
                this.filePath = files.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
