-- The role of the application's users: it reads and writes the tables of the application schema,
-- those deployed later included, and its changes are logged into the audit table.
DO $$
BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'app_user') THEN
    CREATE ROLE app_user NOLOGIN;
  END IF;
END
$$;
GRANT USAGE ON SCHEMA {APP_SCHEMA_NAME}, aud TO app_user;
GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA {APP_SCHEMA_NAME} TO app_user;
ALTER DEFAULT PRIVILEGES IN SCHEMA {APP_SCHEMA_NAME} GRANT SELECT, INSERT, UPDATE, DELETE ON TABLES TO app_user;
ALTER DEFAULT PRIVILEGES IN SCHEMA {APP_SCHEMA_NAME} GRANT USAGE ON SEQUENCES TO app_user;
GRANT INSERT ON aud.values_log TO app_user;
