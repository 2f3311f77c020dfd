package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.modules.channel.social.BaseFolder;

/**
 * The one folder of a FacebookStore: opening it reads the posts and comments of the account
 * through the social channel; they are its messages, numbered from 1. Nothing is written back.
 */
public class FacebookFolder extends BaseFolder {

    public FacebookFolder() {
        super("Facebook");
    }
}
