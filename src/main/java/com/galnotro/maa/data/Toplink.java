/*
 * Plain data holders for discussion threads. A Discussion holds a Point, nested replies of the
 * same type, an author and attachments. Fields are public and use snake_case names, so a
 * reflection-based JSON mapper with default field naming would bind keys of the same spelling.
 * Toplink is abstract and only groups these static nested classes.
 */
package com.galnotro.maa.data;

public abstract class Toplink {

    public static class Discussion {
        /**
         * One shared instance whose fields stay null and zero, a marker distinct from any
         * Discussion created separately.
         */
        public static final Discussion PROGRESS = new Discussion();
        public Point point;
        public Discussion[] latest_replies;
        public int number_of_replies;
        public Author author;
        public Attachment[] attachments;
        public String reaction;
    }

    public static class Point {
        public long time;
        public String id;
        public String point;
        public String elaboration;
    }

    public static class Attachment {
        public String mimetype;
        public String url;
        public String title;
        public String thumbnail_url;
        public String original_id;
        public String id;
        public long time;
    }

    public static class Author {
        public String id;
        public String funky_id;
        public String email;
        public String status;
        public String first_name;
        public String last_name;
        public String full_name;
        public String photo_url;
        public String bio;
        public String position;
        public String organisation;
        public String thumbnail_url;
        public String primary_position;
        public String primary_organisation;
        public String last_updated;
        public String[] languages;
    }
}
