/*
 * One message waiting in the send queue of BlueManager.
 */
package com.elririo.bluetoothconnect.classic.bean;

public class MessageBean {
}
