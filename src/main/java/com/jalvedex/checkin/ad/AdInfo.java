/*
 * Immutable holder of one ad's id, image URL, target URL and position type, which check-in event
 * code copies into event extras.
 */
package com.jalvedex.checkin.ad;

public class AdInfo {

    private final int id;
    private final String imgUrl;
    private final String url;
    // the ad's position
    private final int type;

    public AdInfo(int id, String imgUrl, String url, int type) {
        this.id = id;
        this.imgUrl = imgUrl;
        this.url = url;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }
}
