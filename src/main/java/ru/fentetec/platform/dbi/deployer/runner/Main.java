/*
 * Parses the arguments with JCommander, where postponed-run is the only registered command, and
 * then runs the Command object whose fields the parse filled in.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

/**
 * Starts the command named on the command line.
 */
public class Main {

    public static void main(String[] args) {
        JCommander jCommander = JCommander.newBuilder().programName("dbi-deployer")
                .addCommand("postponed-run", new PostponedRun()).build();
        try {
            jCommander.parse(args);
            if (jCommander.getParsedCommand() == null) {
                // A missing command is treated like a parse error and follows the same path: print
                // the message, print the usage text, exit with status 2.
                throw new ParameterException("Команда не задана");
            }
            ((Command) jCommander.getCommands().get(jCommander.getParsedCommand()).getObjects().get(0)).run();
        } catch (ParameterException e) {
            System.err.println(e.getMessage());
            jCommander.usage();
            System.exit(2);
        }
    }
}
