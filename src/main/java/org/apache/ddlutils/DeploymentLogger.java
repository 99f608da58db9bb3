/*
 * Reports the progress of one database action through a static logger. start stores the action and
 * start time and logs a framed banner, step and the level methods log during the run, and finish
 * logs any errors, a framed outcome and the elapsed seconds. configure can attach a size-rolling
 * log4j file appender beforehand, and finish detaches it afterwards. start must run before finish
 * or any getMessage method, since they read action.
 */
package org.apache.ddlutils;

import java.time.Duration;
import java.util.List;

import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.logging.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.util.Strings;

public class DeploymentLogger {

  private static final Logger logger = LogManager.getLogger("");
  private static final String LINE_DASH = Strings.repeat("-", 55);
  /**
   * Left-aligns a label in 27 columns, then a colon and a decimal integer, e.g. "   tables" padded
   * to 27 then " : 12".
   */
  public static final String FORMAT_OBJECT = "   %-27s : %d%n";

  DBIAction action;
  private long startTime;
  /**
   * Boxed so that null means never set: info treats null like true, and only an explicit false
   * silences it.
   */
  Boolean loggingEnable;

  /**
   * Each constant carries two strings, passed as separate arguments to the Messages templates; the
   * second is "ARCHIVE" for the archive variants.
   */
  public static enum DBIAction {
    DBI_DEPLOY("DEPLOY", ""), 
    DBI_DEPLOY_ARCHIVE("DEPLOY ", "ARCHIVE"), 
    DBI_CLEAN("CLEAN", ""), 
    DBI_CLEAN_ARCHIVE("CLEAN ", "ARCHIVE"), 
    DBI_INIT("INIT", ""), 
    DBI_DDL("GET DDL", ""),
    DBI_POSTPONED_ACTIONS_RUN("DBI POSTPONED ACTIONS RUN", ""),
    DBI_CREATE_PARTITION_AUDIT("DBI CREATE PARTITION AUDIT", ""),
    DBI_MT_INSTALL("MT INSTALL", ""),
    DBI_MT_UNINSTALL("MT UNINSTALL", "");

    private String action;
    private String achive;

    private DBIAction(String action, String achive) {
      this.action = action;
      this.achive = achive;
    }

    public String getAction() {
      return action;
    }

    public String getAchive() {
      return achive;
    }
  }

  public void start(DBIAction action) {
    this.action = action;
    startTime = System.currentTimeMillis();
    step(getMessageStart());
  }

  public void setEnableLoggging(boolean enable) {
    this.loggingEnable = enable;
  }

  public void step(String name, String caption) {
    step(String.format("%s. %s", name, caption));
  }

  public void info(String text) {
    if (loggingEnable == null || Boolean.TRUE.equals(loggingEnable))
      logger.info(text);
  }

  public void info(StringBuilder text) {
    if (loggingEnable == null || Boolean.TRUE.equals(loggingEnable))
      logger.info(text);
  }

  public void warn(String text) {
    logger.warn(text);
  }

  public void error(String text) {
    logger.error(text);
  }

  public void debug(String text) {
    logger.debug(text);
  }

  /**
   * Logs at info regardless of loggingEnable, so banners still appear when info is disabled.
   */
  public void step(String caption) {
    logger.info(decorateStepString(caption));
  }

  public String decorateStepString(String message) {
    // %S upper-cases the message, which sits between two 55-dash lines, each on its own line after
    // a leading newline.
    return String.format("%n%s%n%S%n%s", LINE_DASH, message, LINE_DASH);
  }

  public void finish(List<DBIElementException> errors) {
    long endTime = System.currentTimeMillis();
    // getSeconds truncates, so 2,999 ms reports 2.
    long totalTime = Duration.ofMillis(endTime - startTime).getSeconds();

    String result = null;
    // On errors, a banner is logged, then each message at error level, and the fail frame is
    // chosen instead of the success frame.
    if (errors.isEmpty()) {
      result = decorateStepString(getMessageFihishSuccess());
    } else {
      step(getMessageFihishError());
      for (DBIElementException e : errors) {
        error(e.getMessage());
      }
      result = decorateStepString(getMessageFihishFail());
    }
    // Appends the completion line from the DBIDeployCompleted template; because it goes through
    // info, disabling logging hides this summary.
    result = String.format("%s%n%s", result, String.format(Messages.getString("DBIDeployCompleted"), totalTime));
    info(result);
    // Runs after the summary is logged so the summary still reaches the file.
    removeRollingFileAppender();
  }

  public void configure(String logFile) {
    // Null or empty logFile leaves logging unchanged.
    if (Strings.isNotEmpty(logFile)) {
      LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
      Configuration configuration = context.getConfiguration();

      RollingFileAppender fileAppender = RollingFileAppender.newBuilder().setName("RollingFile")
          .setConfiguration(configuration)
          .setLayout(PatternLayout.newBuilder().withConfiguration(configuration).withPattern(
              "[%d{HH:mm:ss}] %-5p- %m%n")
              .build())
          .withFileName(logFile)
          .withFilePattern(logFile + ".%i")
          .withStrategy(DefaultRolloverStrategy.newBuilder().withMax("5").build())
          .withPolicy(SizeBasedTriggeringPolicy.createPolicy("100MB"))
          .build();
      // Started before registration so it can accept events as soon as it is attached.
      fileAppender.start();
      configuration.addAppender(fileAppender);
      // log4j returns the config for this name or its nearest ancestor, so the appender is
      // attached wherever that lookup lands.
      configuration.getLoggerConfig("RollingFile").addAppender(fileAppender, null, null);

      logger.info(String.format("Логирование выполняется в файл %s", logFile));
    }
  }

  private void removeRollingFileAppender() {
    // Guards the cast, since the context may not be a log4j core LoggerContext.
    if (org.apache.logging.log4j.LogManager.getContext(false) instanceof LoggerContext) {
      LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
      AbstractConfiguration configuration = (AbstractConfiguration) context.getConfiguration();
      if (configuration.getAppender("RollingFile") != null)
        configuration.removeAppender("RollingFile");
    }
  }

  /**
   * All four message builders format a Messages template with the action's two strings.
   */
  protected String getMessageStart() {
    return String.format(Messages.getString("DBIDeployStart"), action.getAction(), action.getAchive());
  }

  protected String getMessageFihishSuccess() {
    return String.format(Messages.getString("DBIDeploySuccess"), action.getAction(), action.getAchive());
  }

  protected String getMessageFihishError() {
    return String.format(Messages.getString("DBIDeployErrors"), action.getAction(), action.getAchive());
  }

  protected String getMessageFihishFail() {
    return String.format(Messages.getString("DBIDeployFail"), action.getAction(), action.getAchive());
  }  
}
