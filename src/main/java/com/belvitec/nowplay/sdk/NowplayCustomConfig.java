/*
 * Reads an XML resource of UI customisation into public static fields for other code to read. The
 * loop walks pull-parser events until END_DOCUMENT. On each start tag it knows, it advances one
 * event and reads that event's text. Colours become ARGB ints, the logo name becomes a drawable
 * resource id and the tab width an int. Menu titles, icons and urls are gathered in three lists
 * and published together in CUSTOM_TABMENU. A bad value skips only its own element, while any
 * other exception ends parsing silently and leaves the fields set so far.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NowplayCustomConfig {
    /**
     * A value of 0 means "not configured" for every int field; getIdentifier also yields 0 for an
     * unknown drawable.
     */
    public static int CUSTOM_BRAND_LOGO_IDENTIFIER = 0;
    public static int CUSTOM_BACKGROUND_COLOR = 0 ;
    public static int CUSTOM_BORDER_COLOR = 0;
    public static int CUSTOM_TEXT_DEFAULT_COLOR = 0;
    public static int CUSTOM_TEXT_SELECTED_COLOR = 0;
    public static int CUSTOM_TAB_WIDTH = 0;
    /**
     * Stays null until a call reads at least one title; it maps "menus", "icons" and "urls" to
     * their lists.
     */
    public static Map<String,ArrayList<String>> CUSTOM_TABMENU = null;

    public static void setCustomConfig(Context context, final XmlResourceParser parser) {
        if (parser != null) {
            // The three lists are filled independently in document order, and nothing checks they
            // have the same length. A menu entry missing one tag shifts the indexes of the later
            // entries in that list.
            ArrayList<String> CUSTOM_MENU_TITLE = new ArrayList<String>();
            ArrayList<String> CUSTOM_MENU_ICON = new ArrayList<String>();
            ArrayList<String> CUSTOM_MENU_URL = new ArrayList<String>();
            try {
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        // s is declared outside the inner try so the warning below can name the
                        // element that failed.
                        String s = parser.getName();

                        try {
                            if(s.equals("brand-logo-image")) {
                                // next() moves from the start tag to its text event, so getText
                                // returns the element's content, for example "logo" from
                                // <brand-logo-image>logo</brand-logo-image>.
                                parser.next();
                                String logoName = parser.getText();
                                // Resolves res/drawable/<logoName> in the app package; a name that
                                // is not found stores 0.
                                CUSTOM_BRAND_LOGO_IDENTIFIER = context.getResources().getIdentifier(logoName, "drawable", context.getPackageName());
                            }

                            if(s.equals("background-color")) {
                                parser.next();
                                // parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a colour
                                // name. Anything else throws; that element is logged and skipped,
                                // and parsing goes on.
                                CUSTOM_BACKGROUND_COLOR = Color.parseColor(parser.getText());
                            }

                            if(s.equals("border-color")) {
                                parser.next();
                                CUSTOM_BORDER_COLOR = Color.parseColor(parser.getText());
                            }

                            if(s.equals("text-default-color")) {
                                parser.next();
                                CUSTOM_TEXT_DEFAULT_COLOR = Color.parseColor(parser.getText());
                            }

                            if(s.equals("text-selected-color")) {
                                parser.next();
                                CUSTOM_TEXT_SELECTED_COLOR = Color.parseColor(parser.getText());
                            }

                            if(s.equals("tab-min-width")) {
                                parser.next();
                                // The text must be a plain integer. Otherwise NumberFormatException
                                // skips this element.
                                CUSTOM_TAB_WIDTH = Integer.parseInt(parser.getText());
                            }

                            if(s.equals("title")) {
                                parser.next();
                                CUSTOM_MENU_TITLE.add(parser.getText());
                            }

                            if(s.equals("icon")) {
                                parser.next();
                                CUSTOM_MENU_ICON.add(parser.getText());
                            }

                            if(s.equals("url")) {
                                parser.next();
                                CUSTOM_MENU_URL.add(parser.getText());
                            }
                        } catch (RuntimeException e) {
                            Log.w("Nowplay", "nowplay config <" + s + "> skipped: " + e);
                        }
                    }

                    // Advances once per pass. After a handled tag the parser sits on its text, so
                    // this step moves past that text.
                    parser.next();
                }

                // The menu map is built only if the document was read to its end and at least one title was read.
                // Otherwise the map from an earlier call, or null, is kept.
                if(CUSTOM_MENU_TITLE.size() > 0) {
                    CUSTOM_TABMENU = new HashMap<String, ArrayList<String>>();
                    CUSTOM_TABMENU.put("menus", CUSTOM_MENU_TITLE);
                    CUSTOM_TABMENU.put("icons", CUSTOM_MENU_ICON);
                    CUSTOM_TABMENU.put("urls", CUSTOM_MENU_URL);
                }

            } catch (Exception e) {
            }
        }
    }
}
