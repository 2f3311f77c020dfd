package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Number of addresses of one mail domain in an e-mail list; sorts by count, largest first. */
public class DomainCount implements Serializable, Comparable<DomainCount> {
    private static final long serialVersionUID = 1L;

    private final String domain;
    private final int count;

    public DomainCount(String domain, int count) {
        this.domain = domain;
        this.count = count;
    }

    public String getDomain() {
        return domain;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(DomainCount o) {
        return o.count < count ? -1 : (o.count == count ? domain.compareTo(o.domain) : 1);
    }
}
