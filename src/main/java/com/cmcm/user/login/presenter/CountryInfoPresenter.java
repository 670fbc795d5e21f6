/*
 * Loads the country list from the countrylist.xml asset into a static cache and hands out copies
 * of it. ensureLoaded and getCountries both fall back to parseCountryList, which rebuilds the list
 * from scratch. That method marks the list loaded even when a parse error is caught, so the cache
 * keeps whatever entries were read before the error.
 */
package com.cmcm.user.login.presenter;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.login.view.BO.CountryBean;
import com.lib.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CountryInfoPresenter {

    /**
     * Callers only get shallow clones of this list, so reordering a returned list leaves the cache
     * intact, but the CountryBean objects are shared.
     */
    private static ArrayList<CountryBean> countries;
    private static boolean loaded = false;

    /**
     * Parses only while loaded is false; later calls return without touching the cache.
     */
    public synchronized static void ensureLoaded() {
        if (!loaded) {
            parseCountryList();
        }
    }

    private static synchronized ArrayList<CountryBean> parseCountryList() {
        Document doc = null;
        InputStream stream = null;
        // A new list on each parse, so reparsing never duplicates entries.
        countries = new ArrayList<>();
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            stream = BloodEyeApplication.getInstance().getAssets().open("countrylist.xml");
            doc = db.parse(stream);
            Element root = doc.getDocumentElement();
            // Expects a first <array> whose <dict> entries each hold at least three <string>
            // children, read in order into name, code, sortKey. Fewer throw NullPointerException, which these
            // catches don't cover.
            Node rootChild = root.getElementsByTagName("array").item(0);
            NodeList arrayChild = ((Element) rootChild).getElementsByTagName("dict");
            for (int i = 0; i < arrayChild.getLength(); i++) {
                Element dict = (Element) arrayChild.item(i);
                CountryBean countryInfo = new CountryBean();
                countryInfo.name = dict.getElementsByTagName("string").item(0).getTextContent();
                countryInfo.code = dict.getElementsByTagName("string").item(1).getTextContent();
                countryInfo.sortKey = dict.getElementsByTagName("string").item(2).getTextContent();
                countries.add(countryInfo);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(stream);
        }
        // Set even after a caught exception, so ensureLoaded will not retry.
        loaded = true;
        return (ArrayList<CountryBean>) countries.clone();
    }

    public static ArrayList<CountryBean> getCountries() {
        if (loaded && countries != null) {
            return (ArrayList<CountryBean>) countries.clone();
        } else {
            // Clearing the flag forces a full reparse when the cache is missing.
            loaded = false;
            return parseCountryList();
        }
    }

}
