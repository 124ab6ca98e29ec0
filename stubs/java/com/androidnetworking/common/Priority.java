// Stand-in for the Fast Android Networking library's request priority (accepted, not used for scheduling).
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    IMMEDIATE
}
