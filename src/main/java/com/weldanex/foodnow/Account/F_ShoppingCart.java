package com.weldanex.foodnow.Account;

import android.support.v4.app.Fragment;

/**
 * Empty fragment with no view or behaviour of its own.
 */
public class F_ShoppingCart extends Fragment{
}
