// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

public final class SuggestItem {
    public static final class Title {
        private final String text;

        public Title(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final Title title;

    public SuggestItem(String title) {
        this.title = new Title(title);
    }

    public Title getTitle() {
        return title;
    }
}
