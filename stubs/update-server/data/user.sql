-- Programmes (user.sqlite), key P_: PROG-1 lists three places.

-- @pack J-2 08:00
INSERT INTO programme VALUES ('PROG-1', 'Un week-end à Troyes');
INSERT INTO programme_objet VALUES ('PROG-1', 'LIEU-0000000001', 1), ('PROG-1', 'LIEU-0000000006', 2), ('PROG-1', 'LIEU-0000000003', 3);
