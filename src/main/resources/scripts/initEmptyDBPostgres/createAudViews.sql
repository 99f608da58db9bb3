-- The audit log as it is read: who changed which attribute of which object, when, and the value.
CREATE OR REPLACE VIEW aud.vw_values_log AS
SELECT time, class_id, obj_id, qual, base_id, value, user_id, audsid FROM aud.values_log;
GRANT SELECT ON aud.vw_values_log TO app_user;
