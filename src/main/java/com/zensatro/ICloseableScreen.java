/*
 * Lets MenuHelper's logout close a screen once the user has confirmed.
 */
package com.zensatro;

/**
 * A screen that can be closed without its exit confirmation.
 */
public interface ICloseableScreen {

    void closeApp();
}
