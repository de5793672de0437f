/*
 * Bundles a context and a voice message for an upload, and defines upload status codes 1 to 4
 * alongside a two-value status enum.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;

public class BaseUploadTask {
    public enum UploadStatusParams {
        UploadRetry,
        UploadFinished
    }

    public final static int UPLOAD_FINISHED     = 1;
    public final static int UPLOAD_IN_PROGRESS  = 2;
    public final static int UPLOAD_RETRY        = 3;
    public final static int UPLOAD_WILL_RETRY   = 4;

    protected Context context;
    protected String uploadResult;
    protected BaseVoiceMsg voiceMessage = null;

    int notifyID = 1;

    public BaseUploadTask(Context context, BaseVoiceMsg voiceMessage) {
        this.context = context;
        this.voiceMessage = voiceMessage;
    }
}
