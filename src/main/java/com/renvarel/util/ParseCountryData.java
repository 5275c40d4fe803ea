package com.renvarel.util;

import android.content.Context;

import com.pelberix.cex.telenor.R;
import com.renvarel.model.CountryModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the countries and regions with their dialling codes from res/raw/countrysandregions.
 * Each line is "name|abbreviation|code" (code without "+"); blank lines and lines starting with
 * '#' are skipped.
 */
public class ParseCountryData {

    /**
     * Receives the parsed list.
     */
    public interface overCallBack {
        void parseOver(List<CountryModule> list);
    }

    private ParseCountryData() {
    }

    /**
     * Parses the list, sorts it A-Z and hands it to the callback on the caller's thread before
     * returning. The list is mutable; it is empty if the resource cannot be read.
     */
    public static void parseData(Context context, overCallBack callback) {
        List<CountryModule> list = new ArrayList<CountryModule>();
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.countrysandregions);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                CountryModule module = parseLine(line);
                if (module != null) {
                    list.add(module);
                }
            }
        } catch (Exception e) {
            Log4Trace.d("countrysandregions not read: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        Collections.sort(list);
        if (callback != null) {
            callback.parseOver(list);
        }
    }

    // One "name|abbreviation|code" line, or null for a comment, blank or malformed line
    private static CountryModule parseLine(String line) {
        String s = line.trim();
        if (s.length() == 0 || s.startsWith("#")) {
            return null;
        }
        String[] parts = s.split("\\|");
        if (parts.length < 3) {
            return null;
        }
        String name = parts[0].trim();
        String abbr = parts[1].trim();
        String code = parts[2].trim();
        if (code.startsWith("+")) {
            code = code.substring(1);
        }
        if (name.length() == 0 || code.length() == 0) {
            return null;
        }
        CountryModule module = new CountryModule();
        module.setCountry(name);
        module.setCountryAbbr(abbr);
        module.setPhoneCode(code);
        return module;
    }
}
