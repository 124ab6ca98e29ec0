// Stand-in for the Fast Android Networking library's entry point (com.androidnetworking), which no registry serves.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(url, false);
    }

    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder(url, true);
    }
}
