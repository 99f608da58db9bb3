-- Functions the logging triggers (log_valsh_<class>) call. They are created in the application
-- schema, set as search path by initSchemaAPP.sql.

-- The session of the change.
CREATE OR REPLACE FUNCTION get_ses_id() RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT pg_backend_pid()::numeric $$;

-- The user who makes the change.
CREATE OR REPLACE FUNCTION get_usr() RETURNS varchar
LANGUAGE sql STABLE AS $$ SELECT session_user::varchar $$;

-- Text of a number, reference or collection id (to_char with one argument).
CREATE OR REPLACE FUNCTION to_char(numeric) RETURNS varchar
LANGUAGE sql IMMUTABLE AS $$ SELECT $1::varchar $$;

-- One logged value into the audit table.
CREATE OR REPLACE FUNCTION logvals(p_obj_id varchar, p_audsid numeric, p_user_id varchar, p_qual varchar,
  p_base_id varchar, p_value varchar, p_class_id varchar) RETURNS void
LANGUAGE sql AS $$
  INSERT INTO aud.values_log (obj_id, audsid, user_id, qual, base_id, value, class_id)
  VALUES (p_obj_id, p_audsid, p_user_id, p_qual, p_base_id, p_value, p_class_id)
$$;
