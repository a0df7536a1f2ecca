/*
 * Plain serializable holder describing one image folder for the picker; every field is public and
 * mutable, and pisNum starts at zero.
 */
package com.lz.keji.kq.support.ui.activity.pick.bean;

import java.io.Serializable;

/**
 * 我的相册对象类
 *
 */
public class ImageFolderBean implements Serializable {
    /**
     * A fixed serial version keeps earlier serialized instances readable after compatible changes,
     * as long as this value stays the same.
     */
    private static final long serialVersionUID = 6645873496414509455L;
    /**
     * 在数据库中的id
     */
    public int _id;
    /**
     * 文件夹中第一张照片的路径
     */
    public String path;
    /**
     * 文件夹缩略图
     */
    public String thumbnailsPath;

    /**
     * 文件夹中图片总数量
     */
    public int pisNum = 0;

    /**
     * 选择图片的数量
     */
    public int selectPosition;

    /**
     * 文件夹的位置
     */
    public int position;

    /**
     * 当前文件夹的名字
     */
    public String fileName;
}
