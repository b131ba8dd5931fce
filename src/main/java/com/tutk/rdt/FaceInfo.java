package com.tutk.rdt;

/**
 * One face record of the camera's face list, read over RDT: its family and face ids, and the
 * picture saved for it.
 */
public class FaceInfo {
    /**
     * No constructor fills anything: ids and size start at 0, the name at null, checked at false.
     */
    private int familarId;
    private int faceId;
    private int filePicSize;
    private String facePicName;
    /**
     * Unlike the other fields, this is set by the app, not by the face record.
     */
    private boolean checked;

    public int getFamilarId() {
        return familarId;
    }

    public void setFamilarId(int familarId) {
        this.familarId = familarId;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public int getFilePicSize() {
        return filePicSize;
    }

    public void setFilePicSize(int filePicSize) {
        this.filePicSize = filePicSize;
    }

    public String getFacePicName() {
        return facePicName;
    }

    public void setFacePicName(String facePicName) {
        this.facePicName = facePicName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
