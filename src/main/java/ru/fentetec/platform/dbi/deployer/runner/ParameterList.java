/*
 * Holds command-line options as fields that JCommander fills during parsing. Options that are not
 * given keep their field initializers.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.Parameter;

/**
 * Parameters of the commands.
 */
public class ParameterList {

    public static class PostponedActionsParameters {
        /**
         * A boolean option with no arity becomes true just by being present.
         */
        @Parameter(names = "--create_restrictions", description = "Выполнить группу CREATE_RESTRICTIONS (ограничения NOT NULL, индексы)")
        boolean create_restrictions;

        @Parameter(names = "--fill_system_columns", description = "Выполнить группу FILL_SYSTEM_COLUMNS (заполнение системных колонок)")
        boolean fill_system_columns;

        @Parameter(names = "--fileLog", description = "Файл лога")
        String fileLog;

        @Parameter(names = "--folder", description = "Каталог для ddl_scripts (по умолчанию временный)")
        String folder;

        /**
         * arity = 1 makes --apply take an explicit value, so scripts are applied unless "--apply
         * false" is passed.
         */
        @Parameter(names = "--apply", arity = 1, description = "Выполнить скрипты в БД")
        boolean apply = true;

        @Parameter(names = "--url", description = "JDBC url")
        String url;

        @Parameter(names = "--user", description = "Пользователь")
        String user;

        /**
         * pwd defaults to an empty string, while the other string options stay null when they are
         * omitted.
         */
        @Parameter(names = "--pwd", description = "Пароль")
        String pwd = "";

        @Parameter(names = "--schema", description = "Схема (по умолчанию app)")
        String schema;
    }
}
