CREATE TABLE IF NOT EXISTS extensions (
    kind VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    data VARCHAR NOT NULL,
    PRIMARY KEY (kind, name)
);

CREATE TABLE IF NOT EXISTS product_category (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS product (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    category_id BIGINT,
    cover_image VARCHAR(1024),
    min_price DECIMAL(19, 2),
    max_price DECIMAL(19, 2),
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS product_variant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    title VARCHAR(255) NOT NULL,
    price DECIMAL(19, 2) NOT NULL,
    shipping_required BOOLEAN DEFAULT FALSE,
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS product_image (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    url VARCHAR(1024) NOT NULL,
    sort_order INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS product_description (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    content VARCHAR
);

CREATE TABLE IF NOT EXISTS sales_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(32) NOT NULL UNIQUE,
    is_default BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS payment_method (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    provider VARCHAR(64) NOT NULL,
    enabled BOOLEAN DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS payment_method_sales_channel (
    payment_method_id BIGINT NOT NULL,
    sales_channel_id BIGINT NOT NULL,
    PRIMARY KEY (payment_method_id, sales_channel_id)
);

CREATE TABLE IF NOT EXISTS customer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(255) UNIQUE,
    first_name VARCHAR(50),
    last_name VARCHAR(50),
    email VARCHAR(255),
    phone VARCHAR(32),
    type VARCHAR(32),
    status VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS user_address (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL,
    first_name VARCHAR(50),
    last_name VARCHAR(50),
    contact_phone VARCHAR(32),
    province_code VARCHAR(12),
    city_code VARCHAR(12),
    district_code VARCHAR(12),
    street_address VARCHAR(255),
    postal_code VARCHAR(20),
    is_default BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS cart_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL,
    product_variant_id BIGINT NOT NULL,
    quantity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT,
    sales_channel_id BIGINT,
    shipping_address VARCHAR(1024),
    customer_notes VARCHAR(500),
    payable_amount DECIMAL(19, 2),
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS order_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    product_id BIGINT,
    product_variant_id BIGINT NOT NULL,
    item_title VARCHAR(512),
    item_image_url VARCHAR(1024),
    price DECIMAL(19, 2),
    quantity INT NOT NULL,
    product_variant_snapshot VARCHAR
);

CREATE TABLE IF NOT EXISTS payment_session (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    payment_method_id BIGINT NOT NULL,
    amount DECIMAL(19, 2),
    status VARCHAR(32) NOT NULL,
    gateway_trade_no VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS virtual_delivery_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL UNIQUE,
    delivery_type VARCHAR(32) NOT NULL,
    config VARCHAR NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(255) NOT NULL,
    secret VARCHAR(255),
    capacity INT DEFAULT 1,
    status VARCHAR(32) NOT NULL,
    product_variant_id BIGINT NOT NULL,
    order_item_id BIGINT,
    order_id BIGINT,
    sold_at TIMESTAMP WITH TIME ZONE
);
