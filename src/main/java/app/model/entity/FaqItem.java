/*
 * Holds one FAQ entry and builds the full list from three parallel string-array resources.
 */
package app.model.entity;

import android.content.Context;

import com.talretia.amsn.R;

import java.util.ArrayList;

public class FaqItem {
    public String question, aswer, link;

    public FaqItem(String question, String aswer, String link) {
        this.question = question;
        this.aswer = aswer;
        this.link = link;
    }

    // From the arrays faq_perguntas, faq_respostas and faq_links (same order; a link may be empty).
    public static ArrayList<FaqItem> getAll(Context context) {
        String[] q = context.getResources().getStringArray(R.array.faq_perguntas);
        String[] a = context.getResources().getStringArray(R.array.faq_respostas);
        String[] l = context.getResources().getStringArray(R.array.faq_links);
        ArrayList<FaqItem> itens = new ArrayList<>();
        // The question count drives the loop, so there must be at least as many answers; missing
        // links become empty strings. For example, 5 questions and 3 links leave items 3 and 4
        // without a link.
        for (int i = 0; i < q.length; i++) itens.add(new FaqItem(q[i], a[i], i < l.length ? l[i] : ""));
        return itens;
    }

    public String getQuestion() {
        return question;
    }

    public String getAswer() {
        return aswer;
    }

    public String getLink() {
        return link;
    }
}
