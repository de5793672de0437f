package ch.itrust.pareto.baselibrary;

/**
 *
 * Receives progress updates of a video upload.
 */
public interface UploadVideoInterface {
    /***
     *
     * @param progress - the current upload progress.
     */
    void updateProgress(int progress);
}
