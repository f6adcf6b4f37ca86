package com.nokia.mid.ui;
public class DirectGraphics { public void drawPixels(short[] p, boolean t, int o, int s, int x, int y, int w, int h, int m, int f) {} }
