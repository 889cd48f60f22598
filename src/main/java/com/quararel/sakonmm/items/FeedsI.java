/*
 * Feed entry with a title, header, content and integer type, all set in the constructor.
 */
package com.quararel.sakonmm.items;

public class FeedsI {

    private String title, header, content;
    private int type;
    /**
     * Public and never set by the constructor, so it stays zero unless assigned from outside.
     */
    public int feedId;

    /**
     * Arguments come as title, type, content, header, not in field order.
     */
    public FeedsI(String title, int type, String content, String header) {
        this.title = title;
        this.content = content;
        this.header = header;
        this.type = type;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
