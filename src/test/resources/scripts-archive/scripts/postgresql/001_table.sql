create table script_log(n int);
create function script_next() returns int language plpgsql as $$
begin
  return (select count(*) + 1 from script_log);
end $$;
