-- The application schema. The rest of the init script runs in it, as the deployment scripts do
-- (SET SEARCH_PATH TO <schema>), so the functions of createPublicFunction.sql land beside the
-- triggers that call them unqualified.
CREATE SCHEMA IF NOT EXISTS {APP_SCHEMA_NAME};
SET search_path TO {APP_SCHEMA_NAME};

-- Postponed actions: the postponed deployment queues its DDL here, PostponedActionChange runs the
-- pending rows (execute_success 0 pending, 1 done, -1 failed) and records the outcome.
CREATE TABLE IF NOT EXISTS delayed_actions (
  sql               text NOT NULL,
  class_id          varchar,
  class_column_qual varchar,
  index_name        varchar,
  action_group      varchar,
  action_type       varchar,
  execute_success   int NOT NULL DEFAULT 0,
  execute_date      date,
  execute_errors    text
);

-- Long (OLE) values of objects; the delete trigger of a class with OLE attributes removes them.
CREATE TABLE IF NOT EXISTS long_data (
  object_id varchar(128) NOT NULL,
  data      bytea
);

-- Rights granted on single objects; the delete trigger of a class with access-instance removes them.
CREATE TABLE IF NOT EXISTS object_rights (
  object_id varchar(128) NOT NULL,
  user_id   varchar(70) NOT NULL
);
