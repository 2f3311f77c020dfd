/*
 * Runs the desktop client. main builds the API for the server URL and shows the modal login on the
 * Swing event thread. A successful login opens the main window, loads the extensions on the first
 * successful pass, wires the operator and start menus, and starts a daemon ping timer. The timer
 * thread and the event thread share api and start, so everything the timer shows is handed to the
 * event thread. Logout, exit or a session the server closes cancel the timer and dispose the
 * window; logout and a closed session then return to the login dialog.
 */
package de.zalronix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IMenuExtension;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.client.dialog.ConfigPanel;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.dialog.util.newmail.NewMailFrame;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.client.util.TipsOfTheDayFactory;
import de.zalronix.mediatrix.data.Command;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.base.MXSessionClosedException;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.businessrules.SimpleClassFinder;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Der Client: arg0 ist die URL des RPC-Servlets (http://host:port/mediatrix/mediatrix[?unit=U]). Meldet den
 * Operator an, haelt die Session mit Ping, zeigt zugestellte Kommandos, oeffnet das Hauptfenster und laedt die
 * Client-Erweiterungen.
 */
public class MediatrixClient {

    /** Abstand der Pings in ms. */
    private static final long PING_PERIOD = 30000;

    /**
     * The one connection to the server, shared by the UI actions and the ping thread.
     */
    private final MediatrixClientAPI api;
    /**
     * Filled by loadExtensions and kept across logins, so later main windows reuse the same
     * registered instances.
     */
    final List<DefaultMediatrixClientExtension> extensions = new ArrayList<DefaultMediatrixClientExtension>();
    final List<IMenuExtension> menuExtensions = new ArrayList<IMenuExtension>();
    /**
     * A new timer for each main window; logout and sessionClosed cancel it.
     */
    private Timer ping;
    /**
     * The current main window, null until the first login; it is also the parent of the client's
     * message dialogs.
     */
    private Start start;

    MediatrixClient(MediatrixClientAPI api) {
        this.api = api;
    }

    public static void main(String[] args) {
        // Without a URL the client stops with exit code 2 before any logging or UI is set up.
        if (args.length < 1) {
            System.err.println("usage: MediatrixClient <server URL, e.g. http://localhost:8888/mediatrix/mediatrix>");
            System.exit(2);
        }
        Log.init("client");
        MediatrixClientAPI api = new MediatrixClientAPI(args[0]);
        // Registers the same instance globally, so code that reaches the client API through API
        // shares this connection and session.
        API.setClientAPI(api);
        final MediatrixClient client = new MediatrixClient(api);
        // Swing components must be built on the event thread, so the login is queued there rather
        // than run on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                client.showLogin();
            }
        });
    }

    /** Anmeldedialog; nach erfolgreicher Anmeldung das Hauptfenster. */
    private void showLogin() {
        // Modal with no owner: setVisible blocks the calling code until the dialog is disposed.
        final JDialog dialog = new JDialog((java.awt.Frame) null, "Anmeldung", true);
        final JTextField login = new JTextField(20);
        final JPasswordField password = new JPasswordField(20);
        final JLabel message = new JLabel(" ");
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("Login:"));
        fields.add(login);
        fields.add(new JLabel("Passwort:"));
        fields.add(password);
        JButton ok = new JButton(new AbstractAction("Anmelden") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                String refusal;
                try {
                    // Any RuntimeException from the server call is turned into the refusal text
                    // below, so the dialog stays open instead of failing.
                    refusal = login(login.getText(), new String(password.getPassword()));
                } catch (RuntimeException ex) {
                    Log.exception(ex);
                    refusal = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }
                // null means success; any other value is shown as the reason and the user may try
                // again.
                if (refusal == null) {
                    dialog.dispose();
                    openMainWindow();
                } else {
                    message.setText(refusal);
                    // On refusal the password is cleared but the login name is kept.
                    password.setText("");
                    // Repacks so the dialog grows to fit a longer refusal text.
                    dialog.pack();
                }
            }
        });
        JButton cancel = new JButton(new AbstractAction("Abbrechen") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.NORTH);
        content.add(message, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        // Closing the window is routed to the listener below, which ends the program, so the
        // client never runs without either the login or a main window.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /** @return null bei Erfolg, sonst die Ablehnung des Servers als Text */
    String login(String loginName, String password) {
        // The third argument is always false here.
        if (api.login(loginName, password, false)) {
            return null;
        }
        // Only reached on refusal; the checks run in a fixed order and the first match decides the
        // text.
        LoginPermission permission = api.getLastLoginPermission();
        // Checked before isLoginDenied so a negative time is reported as a lock and never as
        // "retry in -1 s".
        if (permission.getDeniedTime() < 0) {
            return "Anmeldung abgelehnt: der Zugang ist gesperrt.";
        }
        if (permission.isLoginDenied()) {
            // Example: deniedTime 30 gives "Erneuter Versuch in 30 s.".
            return "Anmeldung abgelehnt. Erneuter Versuch in " + permission.getDeniedTime() + " s.";
        }
        if (permission.getPwState() == LoginPermission.PWSTATE.CHANGEPW) {
            return "Anmeldung abgelehnt: das Passwort muss geaendert werden.";
        }
        if (permission.getPwState() == LoginPermission.PWSTATE.OUTOFDATE) {
            return "Anmeldung abgelehnt: das Passwort ist abgelaufen.";
        }
        // When none of the earlier cases match, the refusal is reported as an existing login of
        // this operator.
        return "Anmeldung abgelehnt: der Operator ist bereits angemeldet.";
    }

    /** Hauptfenster, Erweiterungen und Ping. */
    private void openMainWindow() {
        Operator operator = api.getCurrentOperator();
        MainMenu menu = new MainMenu(new AbstractAction("Beenden") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                exit();
            }
        }, new AbstractAction("Abmelden") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                logout();
                showLogin();
            }
        });
        // Example: unit "nord" gives the title "Mediatrix - <name> [nord]"; without a unit nothing
        // is appended.
        String unit = api.getMandant() == null ? "" : " [" + api.getMandant() + "]";
        start = new Start("Mediatrix - " + operator.getName() + unit, menu, "Angemeldet: " + operator.getName());
        start.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Scans only while both lists are empty, so later logins reuse the loaded extensions
        // instead of registering them again; a scan that finds nothing is repeated at the next
        // login.
        if (extensions.isEmpty() && menuExtensions.isEmpty()) {
            loadExtensions();
        }
        for (DefaultMediatrixClientExtension extension : extensions) {
            try {
                // Catches Throwable, so one failing extension is logged and the others are still
                // set up.
                extension.setupActions(menu, start.getFastAccessBar(), start.getShortCutPanel());
            } catch (Throwable t) {
                Log.exceptionThrowable("setupActions of " + extension.getName() + " failed", t);
            }
        }
        menu.addMenuExtensions(menuExtensions);
        // die Arbeit des Operators: die naechste Frage (auch in der Shortcut-Leiste), neue Nachrichten je Kanal
        Action next = new AbstractAction("Naechste Frage") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                nextQuestion();
            }
        };
        JMenu operatorMenu = menu.getOperatorMenu();
        // The insert positions fix the order: "Naechste Frage" first, "Neue E-Mail..." second,
        // then the channel entries.
        operatorMenu.insert(next, 0);
        operatorMenu.insert(newMailAction("Neue E-Mail...", null), 1);
        for (DefaultMediatrixClientExtension extension : extensions) {
            if (extension instanceof ICSocialChannel) {
                // Each channel is inserted at index 2, pushing earlier ones down, so channel
                // entries appear in reverse order of the extensions list.
                operatorMenu.insert(newMailAction("Neue " + extension.getName() + "-Nachricht...", (ICSocialChannel) extension), 2);
            }
        }
        // The same Action backs the menu item and the shortcut button, so both call nextQuestion.
        start.getShortCutPanel().addComponent(new JButton(next));
        start.getShortCutPanel().setbuttonGUI();
        // the text modules as the page of the work area
        menu.getStartMenu().insert(new AbstractAction("Textbausteine...") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Each click builds a new panel and replaces whatever the right side of the split
                // screen showed, an open question included.
                start.getSplitScreen().setRightComponent(new SelfServicePanel(new ClientTOPersistence(), false));
            }
        }, 0);
        // Inserted at index 0 after "Textbausteine...", so for admins "Konfiguration..." ends up
        // above it.
        if (operator.isAdmin()) {
            menu.getStartMenu().insert(new AbstractAction("Konfiguration...") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    try {
                        ConfigPanel.open(start, extensions);
                    } catch (Exception ex) {
                        Log.exceptionThrowable("Konfiguration failed", ex);
                    }
                }
            }, 0);
        }

        start.setLocationRelativeTo(null);
        start.setVisible(true);
        // Pinging starts only once the window is visible; start is set by then, so queued messages
        // have a parent.
        startPing();
        TipsOfTheDayFactory.showTipsOfTheDay(start);
    }

    /**
     * Holt die naechste Frage des Operators vom Server (seine Teilprojekte, Sprachen, Rolle, Dokumenttypen und sein
     * Routing-Modell) und oeffnet sie gesperrt im Arbeitsbereich; eine offene Frage wird zuvor abgebrochen.
     */
    void nextQuestion() {
        // The Repository entry "OperatorModus" holds the question open in the work area, if any.
        Object open = Repository.getObject("OperatorModus");
        if (open instanceof QuestionAnswer) {
            ((QuestionAnswer) open).jb_cancel_proxy(true);
            if (Repository.hasObject("OperatorModus")) {
                return;
            }
        }
        Operator op = api.getCurrentOperator();
        List<Integer> subprojects = new ArrayList<Integer>();
        for (Subproject subproject : op.getResponsibilities()) {
            subprojects.add(subproject.getId());
        }
        // A positional list: subproject ids, languages, role ("" when null), 0, 0, 0L, inbound
        // document types and routing model, passed in this order to getProcessing.
        List<Object> parameters = new ArrayList<Object>(Arrays.<Object>asList(subprojects, new ArrayList<Integer>(op.getLanguages()),
                op.getRole() == null ? "" : op.getRole(), 0, 0, 0L, new ArrayList<Integer>(op.getInboundDocTypes()), op.getRoutingModel()));
        Question question = (Question) api.exchange("Processing", "getProcessing", 1, new Object[] { op.getId(), parameters, Boolean.FALSE });
        // A null reply means no question is waiting for this operator.
        if (question == null) {
            JOptionPane.showMessageDialog(start, "Es wartet keine Frage.", "Naechste Frage", JOptionPane.INFORMATION_MESSAGE);
        } else {
            start.getSplitScreen().setRightComponent(new QuestionAnswer(question, false));
        }
    }

    /** Eintrag, der eine neue Nachricht oeffnet: eine E-Mail (channel null) oder eine des Kanals. */
    private Action newMailAction(String name, final ICSocialChannel channel) {
        // The channel is captured, so each menu entry always opens the same kind of message.
        return new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                newMail(channel);
            }
        };
    }

    /** Oeffnet NewMailFrame mit "Senden": ueber den Kanal (publish) oder als E-Mail aus dem gewaehlten Teilprojekt. */
    NewMailFrame newMail(final ICSocialChannel channel) {
        final NewMailFrame frame = new NewMailFrame();
        // A channel may refuse through preView; then no frame is shown and null is returned.
        if (channel != null && !channel.preView(frame)) {
            return null;
        }
        frame.getContentPane().add(new JButton(new AbstractAction("Senden") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // sent stays false unless publish or sendEmail reports success, so every other
                // path ends in this error dialog.
                String error = "Die Nachricht wurde nicht gesendet.";
                boolean sent = false;
                try {
                    if (channel != null) {
                        sent = channel.publish(frame);
                    } else if (frame.getSelected() instanceof SubprojectInfo) {
                        frame.setSubproject((SubprojectInfo) frame.getSelected());
                        sent = frame.sendEmail();
                    }
                } catch (Exception ex) {
                    Log.exception(ex);
                    error += " " + ex.getMessage();
                }
                // On success this action shows nothing and leaves the frame open.
                if (!sent) {
                    JOptionPane.showMessageDialog(frame, error, "Neue Nachricht", JOptionPane.ERROR_MESSAGE);
                }
            }
        }), BorderLayout.SOUTH);
        frame.pack();
        frame.setLocationRelativeTo(start);
        frame.setVisible(true);
        return frame;
    }

    /** Sucht die Client-Erweiterungen (@MXClientExtension) und Menue-Erweiterungen im Classpath und registriert sie. */
    void loadExtensions() {
        ClassLoader loader = MediatrixClient.class.getClassLoader();
        // Points the thread's context class loader at the client's loader, so class scanning and
        // loading below use the same one.
        Thread.currentThread().setContextClassLoader(loader);
        // Scans under /de/zalronix for classes that carry @MXClientExtension or implement
        // IMenuExtension.
        SimpleClassFinder finder = new SimpleClassFinder.Builder(new String[] { "/de/zalronix" })
                .addIncludeTypeFilter(new TypeFilter[] { new AnnotationTypeFilter(MXClientExtension.class),
                        new AssignableTypeFilter(IMenuExtension.class) })
                .withClassLoader(loader).build();
        for (BeanDefinition bd : finder.findBeanDefinitions()) {
            try {
                Class<?> c = loader.loadClass(bd.getBeanClassName());
                // A client extension must both carry the annotation and extend
                // DefaultMediatrixClientExtension; an annotated class that also implements
                // IMenuExtension is only taken as a client extension.
                if (c.isAnnotationPresent(MXClientExtension.class)
                        && DefaultMediatrixClientExtension.class.isAssignableFrom(c)) {
                    // newInstance needs an accessible no-argument constructor; a failure is caught
                    // below and only this class is skipped.
                    DefaultMediatrixClientExtension extension = (DefaultMediatrixClientExtension) c.newInstance();
                    // If register throws, the instance is not added to the list.
                    extension.register();
                    extensions.add(extension);
                } else if (IMenuExtension.class.isAssignableFrom(c)) {
                    menuExtensions.add((IMenuExtension) c.newInstance());
                }
            } catch (Throwable t) {
                Log.exceptionThrowable("Extension " + bd.getBeanClassName() + " not loaded", t);
            }
        }
        Log.loginfo(extensions.size() + " client extensions, " + menuExtensions.size() + " menu extensions loaded");
    }

    /** Haelt die Session am Leben und zeigt die vom Server zugestellten Kommandos. */
    private void startPing() {
        // A daemon thread, so the timer alone does not keep the JVM running after the windows are
        // gone.
        ping = new Timer("Ping", true);
        ping.schedule(new TimerTask() {
            @Override
            public void run() {
                Operator op = api.getCurrentOperator();
                // No operator means the session was closed or not yet opened; the tick is skipped
                // and the timer keeps running.
                if (op == null) {
                    return;
                }
                try {
                    Hashtable<?, ?> result = (Hashtable<?, ?>) api.exchange("Ping", "ping", 1,
                            new Object[] { op.getId(), op.getSessionId() });
                    // The server returns a Hashtable; only a List under "Command" is read, and any
                    // other value is ignored.
                    Object commands = result.get("Command");
                    if (commands instanceof List) {
                        for (Object command : (List<?>) commands) {
                            showCommand((Command) command);
                        }
                    }
                } catch (RuntimeException e) {
                    Log.exception(e);
                    // A closed session is recognised directly or as the cause; other
                    // RuntimeExceptions are logged and pinging goes on.
                    if (e instanceof MXSessionClosedException || e.getCause() instanceof MXSessionClosedException) {
                        sessionClosed();
                    }
                }
            }
        }, 0, PING_PERIOD);
    }

    private void showCommand(final Command command) {
        // Called from the timer thread, so the dialog is queued on the event thread; several
        // commands give one dialog each, in order.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(start, command.getText(), "Nachricht", JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    private void sessionClosed() {
        // Stops further ticks; the nulled operator also makes any run already under way return
        // early.
        ping.cancel();
        api.setCurrentOperator(null);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(start, "Die Sitzung wurde vom Server beendet.", "Sitzung",
                        JOptionPane.WARNING_MESSAGE);
                start.dispose();
                // Extensions loaded earlier are kept, and the next login reuses them.
                showLogin();
            }
        });
    }

    private void logout() {
        // The null checks let logout run even if no timer or main window exists.
        if (ping != null) {
            ping.cancel();
        }
        try {
            // A failing server logout is only logged, so the window is still disposed.
            api.logout();
        } catch (RuntimeException e) {
            Log.exception(e);
        }
        if (start != null) {
            start.dispose();
        }
    }

    private void exit() {
        // Logs out first, so the server session is ended before the JVM stops.
        logout();
        System.exit(0);
    }
}
