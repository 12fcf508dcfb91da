package com.valbefen.daoyou.utils;

import com.valbefen.daoyou.data.SortModel;

import java.util.Comparator;

/** Orders by section letter ("#" after A to Z), then by the pinyin of the name. */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        String l1 = o1.getSortLetters();
        String l2 = o2.getSortLetters();
        if (!l1.equals(l2)) {
            if (l1.equals("#"))
                return 1;
            if (l2.equals("#"))
                return -1;
            return l1.compareTo(l2);
        }
        CharacterParser parser = CharacterParser.getInstance();
        return parser.getSelling(o1.getName()).compareTo(parser.getSelling(o2.getName()));
    }
}
