package com.jidesoft.alert;

import com.jidesoft.popup.JidePopup;

/** Stands in for the commercial JIDE Alert: an undecorated popup window (JidePopup) showing its content pane. */
public class Alert extends JidePopup {
}
