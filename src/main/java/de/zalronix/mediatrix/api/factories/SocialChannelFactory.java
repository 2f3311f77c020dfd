package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.MXMediaChannel;
import de.zalronix.mediatrix.modules.businessrules.SimpleClassFinder;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

/** Finds the social channel (server or client side) of an e-mail type, e.g. Facebook or Twitter. */
public final class SocialChannelFactory {

    /** Client side channels by type; found once on the class path (@MXMediaChannel classes). */
    private static Map<Integer, ICSocialChannel> clientChannels;

    private SocialChannelFactory() {
    }

    /**
     * @return a new server side channel of the type among the current unit's extensions, or null; each use gets its
     *         own, as the channel keeps its account in fields
     */
    public static ISSocialChannel getSInstance(int type) {
        for (ISSocialChannel channel : ExtensionDirectory.INSTANCE.getSocialChannelServerExtensions()) {
            if (channel.getType() == type) {
                try {
                    return channel.getClass().newInstance();
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        }
        return null;
    }

    /** @return the client side channel of the type, or null */
    public static synchronized ICSocialChannel getCInstance(int type) {
        if (clientChannels == null) {
            clientChannels = findClientChannels();
        }
        return clientChannels.get(Integer.valueOf(type));
    }

    private static Map<Integer, ICSocialChannel> findClientChannels() {
        Map<Integer, ICSocialChannel> result = new HashMap<Integer, ICSocialChannel>();
        ClassLoader loader = SocialChannelFactory.class.getClassLoader();
        SimpleClassFinder finder = new SimpleClassFinder.Builder(new String[] { "/de/zalronix" })
                .addIncludeTypeFilter(new TypeFilter[] { new AnnotationTypeFilter(MXMediaChannel.class) })
                .withClassLoader(loader).build();
        for (BeanDefinition bd : finder.findBeanDefinitions()) {
            try {
                Class<?> c = loader.loadClass(bd.getBeanClassName());
                if (ICSocialChannel.class.isAssignableFrom(c)) {
                    ICSocialChannel channel = (ICSocialChannel) c.newInstance();
                    result.put(Integer.valueOf(channel.getType()), channel);
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        return result;
    }
}
