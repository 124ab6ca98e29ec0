package com.weldanex.foodnow.FilesFunctios;

import android.content.Context;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Utils;

import java.util.List;

/**
 * Builds the download URLs and starts one DownloadManager per download; DownloadManager parses
 * and stores each result by its type. City and restaurant ids go through Utils.getWebString, as
 * in the image URLs, so "Morelia" is requested as "morelia".
 */
public class FilesFunctions {

    private Context context;
    private DownloadManager.Callback callback;

    /**
     * No callback: DownloadManager checks it for null, and every type except "mainm" stores its
     * own result.
     */
    public FilesFunctions(Context context) {
        this.context = context;
    }

    public FilesFunctions(Context context, DownloadManager.Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void download(String url, String type) {
        new DownloadManager(url, type, context, callback).execute(url);
    }

    private String getCityPath(String city) {
        return Def.webServer + Utils.getWebString(city);
    }

    public void downloadCurrentTime() {
        download(Def.webTime, Def.type_date);
    }

    public void downloadCities() {
        download(Def.webServer + Def.cities, Def.type_cities);
    }

    public void downloadCategories() {
        download(Def.webServer + Def.categorylist, Def.type_categories);
    }

    public void downloadRatingKeys() {
        download(Def.webServer + Def.ratingkeys, Def.type_rating);
    }

    public void downloadMainMenu(String city) {
        download(getCityPath(city) + Def.webMainMenu, Def.type_mainmenu);
    }

    public void downloadOperativeRestaurants(String city) {
        download(getCityPath(city) + Def.operativeRestaurants, Def.type_operative_restaurants);
    }

    public void downloadOutOfStock(String city) {
        download(getCityPath(city) + Def.outofstock, Def.type_outofstock);
    }

    public void downloadShippingRange(String city) {
        download(getCityPath(city) + Def.shippingrate, Def.type_shipping_range);
    }

    public void downloadPaymentMethods(String city) {
        download(getCityPath(city) + Def.webPaymentMethod, Def.type_paymentMethod);
    }

    /**
     * The menu of one restaurant: webServer + city + "/" + rid + "/menu", the folder that also
     * holds the restaurant's images.
     */
    public String getRidDownloadPath(String city, String rid) {
        return getCityPath(city) + "/" + Utils.getWebString(rid) + Def.webMenu;
    }

    public void downloadMenu(String city, String rid) {
        download(getRidDownloadPath(city, rid), Def.type_restaurant);
    }

    public void downloadMenus(List<String> urls) {
        for (String url : urls) {
            download(url, Def.type_restaurant);
        }
    }
}
