CREATE TABLE in_mdt_nodes (
    id BIGINT NOT NULL PRIMARY KEY,
    datatype INTEGER
);

CREATE TABLE in_return_items (
    returnid BIGINT NOT NULL,
    nodeid BIGINT NOT NULL,
    rownumber BIGINT NOT NULL,
    value VARCHAR(255),
    nvalue DOUBLE,
    PRIMARY KEY (returnid, nodeid, rownumber)
);
