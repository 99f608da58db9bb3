insert into script_log values (script_next());
insert into script_log values (script_next());
