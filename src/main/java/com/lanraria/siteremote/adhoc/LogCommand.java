package com.lanraria.siteremote.adhoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jxmpp.util.XmppStringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.LocalCommand;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;

public class LogCommand extends LocalCommand {

    /**
     * Matched against getCurrentStage(): execute acts at OPTIONS, next at RUNNING, complete at
     * DONE.
     */
    final static int OPTIONS = 0, RUNNING = 1, DONE = 2;

    volatile Process logcat;
    volatile boolean stopped;
    XMPPConnection connection;
    String requester;

    public LogCommand(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns true if the command is the last stage
     *
     * @return boolean
     * true if the command is the last stage
     */
    @Override
    public boolean isLastStage() {
        return getCurrentStage() == DONE;
    }

    /**
     * Returns true if the requester has permissions to execute the command, i.e. if the
     * bare jid of the requester is in the roster. The requester is remembered as the
     * recipient of the log messages.
     *
     * @param requester the jid of the user that is trying to execute this command.
     * @return true if the requester has permissions to execute the command.
     */
    @Override
    public boolean hasPermission(String requester) {
        // Besides checking, this records the requester as the recipient of every forwarded log
        // line.
        this.requester = requester;
        Roster roster = Roster.getInstanceFor(connection);
        // Only the bare JID is compared, so any resource of a roster contact is allowed.
        return roster.contains(XmppStringUtils.parseBareJid(this.requester));
    }

    /**
     * Initial execution of the command. Sends a form to choose the minimum log level.
     */
    @Override
    public void execute() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        switch (getCurrentStage()) {
            case OPTIONS:
                Form authForm = new Form(DataForm.Type.form);
                FormField logLevel = new FormField("logLevel");
                logLevel.setType(FormField.Type.list_single);
                logLevel.setLabel("Log level");
                logLevel.setDescription("Defines the minimum log level to be send.");
                logLevel.addOption(new FormField.Option("Verbose", "V"));
                logLevel.addOption(new FormField.Option("Debug", "D"));
                logLevel.addOption(new FormField.Option("Info", "I"));
                logLevel.addOption(new FormField.Option("Warn", "W"));
                logLevel.addOption(new FormField.Option("Error", "E"));
                logLevel.addOption(new FormField.Option("Assert", "A"));
                authForm.addField(logLevel);
                setForm(authForm);

                addActionAvailable(AdHocCommand.Action.next);
                addActionAvailable(AdHocCommand.Action.cancel);
                // Next is the default action, moving the command on to the stage that starts
                // logcat.
                setExecuteAction(AdHocCommand.Action.next);
                break;
        }
    }

    /**
     * Processes the chosen log level: starts logcat in a background thread and forwards
     * each log line as a chat message to the requester.
     */
    @Override
    public void next(Form response) {
        switch (getCurrentStage()) {
            case RUNNING:
                // The first value of the list-single field, one of V, D, I, W, E or A.
                final String logLevel = response.getField("logLevel").getValues().get(0);
                // Reading runs on its own thread so next() can return the result form while logcat
                // keeps streaming.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, "*:W" keeps Warn and above from every tag; "-v time"
                            // prefixes each line with a timestamp.
                            logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", String.format("*:%s", logLevel) });
                            if (stopped) {
                                logcat.destroy();
                                return;
                            }
                            BufferedReader br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                            String line;
                            // Ends when logcat's output closes, for example after destroy() in
                            // complete or cancel.
                            while ((line = br.readLine()) != null) {
                                Message message = new Message(requester, Message.Type.chat);
                                message.addBody("en", line);
                                connection.sendStanza(message);
                            }
                        } catch (IOException | SmackException.NotConnectedException e) {
                            if (logcat != null) {
                                logcat.destroy();
                            }
                            if (e instanceof IOException && !stopped) {
                                try {
                                    Message message = new Message(requester, Message.Type.chat);
                                    message.addBody("en", "Log streaming stopped: " + e.getMessage());
                                    connection.sendStanza(message);
                                } catch (SmackException.NotConnectedException ignored) {}
                            }
                        }
                    }
                }).start();

                Form runningForm = new Form(DataForm.Type.result);
                runningForm.setTitle(String.format("You are now subscribed to log messages with the log level %s or higher.", logLevel));
                runningForm.setInstructions(String.format("You are now subscribed to log messages with the log level %s or higher.", logLevel));
                setForm(runningForm);

                setExecuteAction(AdHocCommand.Action.complete);
                // Clears next and cancel from the options stage so that only complete remains.
                getActions().clear();
                addActionAvailable(AdHocCommand.Action.complete);
                break;
        }
    }

    @Override
    public void prev() {

    }

    /**
     * Stops the logcat process when the command is completed.
     */
    @Override
    public void complete(Form response) {
        switch (getCurrentStage()) {
            case DONE:
                stopped = true;
                // The process is created on the background thread, so it may still be null here.
                if (logcat != null) {
                    logcat.destroy();
                }
                break;
        }
    }

    /**
     * Stops the logcat process when the command is canceled while running.
     */
    @Override
    public void cancel() {
        switch (getCurrentStage()) {
            case RUNNING:
                stopped = true;
                if (logcat != null) {
                    logcat.destroy();
                }
                break;
        }
    }
}
