package de.zalronix.mediatrix.modules.channel.social;

import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/** Server side base of a social channel extension: helpers for storing its accounts. */
public abstract class ServerBaseSocialChannel extends DefaultMediatrixExtension {

    /** @return the channel's name, e.g. "Twitter" */
    public abstract String getName();

    /** @return the prefix of the extension's remote methods and of the sender addresses it reads, e.g. "twitter_" */
    public String getMethodPrefix() {
        return getName().toLowerCase() + "_";
    }

    /** @return true if an account with the same id as the given one is in the list */
    protected boolean isIdInList(SocialAccount account, List<SocialAccount> accounts) {
        for (SocialAccount other : accounts) {
            if (other.getId() == account.getId()) {
                return true;
            }
        }
        return false;
    }

    /** Marks the account row as deleted (deletedat = now); loading skips such rows. */
    protected void delete(Connection con, String table, int id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET deletedat = ? WHERE id = ?");
        try {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, id);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
