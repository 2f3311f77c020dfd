package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.modules.channel.social.BaseFolder;

/**
 * The one folder of a TwitterStore: opening it reads the direct messages, mentions, timeline or search results of the account
 * through the social channel; they are its messages, numbered from 1. Nothing is written back.
 */
public class TwitterFolder extends BaseFolder {

    public TwitterFolder() {
        super("Twitter");
    }
}
