package com.garnovex.video.utils;

public class InputVideo{
    public String name;
    public String downUrl;
    public String streamingUrl;
    public String picUrl;

    /**
     * Trims the input, then returns null for null or the literal "null" in any letter case; for
     * example "  NULL " becomes null and " a.mp4 " becomes "a.mp4".
     */
    private String fixString(String s) {
        String ret = null;
        if(s != null) {
            s = s.trim();
            if(!"null".equalsIgnoreCase(s)) ret = s;
        }
        return ret;
    }

    public void fix() {
        name = fixString(name);
        downUrl = fixString(downUrl);
        streamingUrl = fixString(streamingUrl);
        picUrl = fixString(picUrl);
    }

    private long objToBasic(Long obj) {
        return (obj == null) ? -1L : obj.longValue();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(91);
        sb.append(name).append(',').append(downUrl).append(']');
        return sb.toString();
    }

    public DownloadItem toDownloadItem() {
        // fix changes this object's own fields, not a copy.
        fix();
        DownloadItem ret = new DownloadItem(downUrl, name);
        ret.setFileSize(-1L);
        ret.setType(DownloadItem.TYPE_VIDEO);
        return ret;
    }
}
