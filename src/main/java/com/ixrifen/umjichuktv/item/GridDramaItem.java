package com.ixrifen.umjichuktv.item;

/**
 * One entry of a grid: its title, a line of info (date, grade or count), the poster and the page
 * that the entry opens.
 */
public class GridDramaItem {
    private String title;
    private String info;
    private String imgUrl;
    private String listUrl;

    public GridDramaItem(String title, String info, String imgUrl, String listUrl) {
        this.title = title;
        this.info = info;
        this.imgUrl = imgUrl;
        this.listUrl = listUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getListUrl() {
        return listUrl;
    }
}
