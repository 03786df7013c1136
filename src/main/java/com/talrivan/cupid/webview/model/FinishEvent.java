package com.talrivan.cupid.webview.model;

/** Asks the open page to close. */
public class FinishEvent {
}
