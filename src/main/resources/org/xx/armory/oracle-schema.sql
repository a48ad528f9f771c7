-- Tables and sequences read by the Oracle providers (org.xx.armory.data.impl and others), in Oracle DDL.
-- KEY and VALUE are quoted: they are keywords in some databases.

-- Dictionary items, grouped by category; a deleted item has ENABLED 0.
CREATE TABLE MY_DICT (
    CATEGORY_ID NUMBER(10) NOT NULL,
    "KEY" VARCHAR2(200) NOT NULL,
    "VALUE" VARCHAR2(2000),
    PARENT_KEY VARCHAR2(200),
    ENABLED NUMBER(1) DEFAULT 1 NOT NULL,
    LAST_WRITE_TIME TIMESTAMP,
    PRIMARY KEY (CATEGORY_ID, "KEY")
);
