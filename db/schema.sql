-- Tables that Base reads and writes; valid on both MariaDB and PostgreSQL.
create table if not exists rect (pid int, latA double precision, lngA double precision, latB double precision, lngB double precision);
create table if not exists points (pid int, nr int, lat double precision, lng double precision, height double precision, type int);
create table if not exists semiramis_mark (kind int, lat double precision, lng double precision, title varchar(255));
create table if not exists names (id int, type varchar(255));
