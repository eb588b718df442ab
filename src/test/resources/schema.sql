CREATE TABLE goods (
    id    BIGINT AUTO_INCREMENT PRIMARY KEY,
    code  VARCHAR(32) NOT NULL,
    name  VARCHAR(64),
    price INT,
    status VARCHAR(16)
);
