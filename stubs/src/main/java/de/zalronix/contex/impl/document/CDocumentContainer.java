/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.document;

import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The documents of one business case with the tag matches found in them. Tags of page 0 belong to
 * the whole container; the others belong to a page, counted over all documents from 0.
 */
public class CDocumentContainer<T extends CDocument> implements Iterable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    /** The tag matches of one page. */
    public static class Page implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<TagMatch> tags = new ArrayList<TagMatch>();

        public List<TagMatch> getTags() {
            return tags;
        }
    }

    private final List<T> documents = new ArrayList<T>();
    private final List<TagMatch> page0Tags = new ArrayList<TagMatch>();
    private final List<Page> pages = new ArrayList<Page>();
    private final Map<String, Object> metainformation = new HashMap<String, Object>();
    private final Map<String, Object> notes = new HashMap<String, Object>();

    public void addDocument(T document) {
        documents.add(document);
    }

    public List<T> getDocuments() {
        return documents;
    }

    public T getDocument(int index) {
        return documents.get(index);
    }

    public Iterator<T> iterator() {
        return documents.iterator();
    }

    /** The tag matches of the whole container; the list is live. */
    public List<TagMatch> getPage0Tags() {
        return page0Tags;
    }

    /** Page index (0-based) of the container; its tag list is live. */
    public Page getPage(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("page " + index);
        }
        while (pages.size() <= index) {
            pages.add(new Page());
        }
        return pages.get(index);
    }

    /** All tag matches: those of the whole container first, then those of each page in order. */
    public List<TagMatch> getTags() {
        List<TagMatch> all = new ArrayList<TagMatch>(page0Tags);
        for (Page page : pages) {
            all.addAll(page.getTags());
        }
        return all;
    }

    /** Replaces all tag matches; each goes to the page it names (page 0: the whole container). */
    public void setTags(List<TagMatch> tags) {
        page0Tags.clear();
        pages.clear();
        for (TagMatch tag : tags) {
            if (tag.getPage() > 0) {
                getPage(tag.getPage() - 1).getTags().add(tag);
            } else {
                page0Tags.add(tag);
            }
        }
    }

    /** The meta information of that name the engine attached to the container, or null. */
    public Object getMetainformation(String name) {
        return metainformation.get(name);
    }

    /** The note of that name attached to the container, or null. */
    public Object getNote(String name) {
        return notes.get(name);
    }
}
