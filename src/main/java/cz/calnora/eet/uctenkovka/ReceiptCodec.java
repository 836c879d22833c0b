package cz.calnora.eet.uctenkovka;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    ReceiptCodec převádí seznam účtenek na JSON a zpět a hledá firmu podle DIČ.
 */

class ReceiptCodec {

    /** DIČ to company name, read once from assets/vatids.txt ("DIČ;name" lines). */
    private static Map<String, String> companies;

    static String serializeReceipts(List<EetReceipt> receipts) {
        JSONArray array = new JSONArray();
        for (EetReceipt receipt : receipts)
            array.put(receipt.toJson());
        return array.toString();
    }

    /**
     * Adds the receipts written by serializeReceipts to the list. A null or bad string leaves the
     * list unchanged.
     */
    static void parseReceipts(String s, List<EetReceipt> receipts) {
        if (s == null)
            return;
        try {
            JSONArray array = new JSONArray(s);
            List<EetReceipt> parsed = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                parsed.add(new EetReceipt(array.getJSONObject(i)));
            receipts.addAll(parsed);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the receipts of the lottery's list answer: {"data": [receipt, ...], "total": n, ...}.
     */
    static void parseDataReceipts(String response, List<EetReceipt> receipts) throws JSONException {
        JSONArray data = new JSONObject(response).getJSONArray("data");
        for (int i = 0; i < data.length(); i++)
            receipts.add(new EetReceipt(data.getJSONObject(i)));
    }

    /**
     * Returns the company name for a DIČ such as "CZ00006947", or "" when it is unknown. Called
     * from the UI thread and from UctenkovkaTask, hence synchronized.
     */
    static synchronized String lookupVatId(Context context, String vatId) {
        if (vatId == null || vatId.length() < 10)
            return "";
        if (companies == null) {
            companies = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("vatids.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(";", 2);
                    if (parts.length == 2)
                        companies.put(parts[0].trim(), parts[1].trim());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        String company = companies.get(vatId);
        return company != null ? company : "";
    }

    /**
     * Sets company for each receipt whose DIČ is known; the others keep null, so the list shows
     * their DIČ.
     */
    static void assignVatIds(Context context, List<EetReceipt> receipts) {
        for (EetReceipt receipt : receipts) {
            String company = lookupVatId(context, receipt.vatId);
            if (!company.isEmpty())
                receipt.company = company;
        }
    }
}
