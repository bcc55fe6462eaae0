-- Example data for a fresh database; ids are given in the comments, in insertion order.
-- Users: admin (password admin, role admin), alice (password alice123). Remote CDK URLs point at
-- the CDK stand-in on localhost:9200, the WeChat settings at the WeChat stand-in's app.
INSERT INTO extensions (kind, name, data) VALUES
('User', 'admin', '{"metadata":{"name":"admin","creationTimestamp":"2026-01-01T00:00:00Z"},"spec":{"displayName":"Admin","email":"admin@example.com","emailVerified":true,"phone":"13900000000","registeredAt":"2026-01-01T00:00:00Z","password":"{noop}admin","roles":["admin"]}}'),
('User', 'alice', '{"metadata":{"name":"alice","creationTimestamp":"2026-01-02T00:00:00Z"},"spec":{"displayName":"Alice","email":"alice@example.com","emailVerified":true,"phone":"13800138000","registeredAt":"2026-01-02T00:00:00Z","password":"{noop}alice123","roles":["authenticated"]}}'),
('Secret', 'weixin-mp-secret', '{"metadata":{"name":"weixin-mp-secret"},"stringData":{"appSecret":"wx-secret"}}'),
('ConfigMap', 'system', '{"metadata":{"name":"system"},"data":{"user":{"allowRegistration":true,"defaultRole":"authenticated"}}}'),
('ConfigMap', 'shop-settings', '{"metadata":{"name":"shop-settings"},"data":{"shop":{"name":"Demo Shop","logo":"https://example.com/logo.png","description":"Games and books","currency":"CNY"},"miniProgram":{"providers":{"weixin":{"enabled":true,"appId":"wx-app-id","secretName":"weixin-mp-secret"}},"banners":[{"title":"New games","imageUrl":"https://example.com/b1.png","linkType":"category","linkValue":"2","priority":1},{"title":"Top sale","description":"This week","imageUrl":"https://example.com/b2.png","linkType":"product","linkValue":"1","priority":5},{"title":"No image"}],"quickEntries":[{"title":"Books","imageUrl":"https://example.com/q1.png","linkType":"category","linkValue":"3"},{"title":"Reader","imageUrl":"https://example.com/q2.png","linkType":"none","linkValue":"ignored","priority":2},{"imageUrl":"https://example.com/q3.png"}]}}}');

-- Categories 1 Digital, 2 Games (in 1), 3 Books, 4 Console games (in 2).
INSERT INTO product_category (parent_id, name) VALUES (NULL, 'Digital'), (1, 'Games'), (NULL, 'Books'), (2, 'Console games');

-- Products 1 Game card, 2 Novel box, 3 E-book reader, 4 Draft item (not published).
INSERT INTO product (title, category_id, cover_image, min_price, max_price, status) VALUES
('Game card', 4, 'https://example.com/card.png', 10.00, 50.00, 'PUBLISHED'),
('Novel box', 3, 'https://example.com/box.png', 20.00, 20.00, 'PUBLISHED'),
('E-book reader', 1, 'https://example.com/reader.png', 100.00, 120.00, 'PUBLISHED'),
('Draft item', 1, NULL, 5.00, 5.00, 'DRAFT');

-- Variants 1 and 2 are CDKs; 5 is not published; 6 belongs to the draft product.
INSERT INTO product_variant (product_id, title, price, shipping_required, status) VALUES
(1, '10 credits', 10.00, FALSE, 'PUBLISHED'),
(1, '50 credits', 50.00, FALSE, 'PUBLISHED'),
(2, 'Box', 20.00, TRUE, 'PUBLISHED'),
(3, 'Reader', 100.00, TRUE, 'PUBLISHED'),
(3, 'Reader Pro', 120.00, TRUE, 'DRAFT'),
(4, 'Draft', 5.00, FALSE, 'PUBLISHED');

INSERT INTO product_image (product_id, url, sort_order) VALUES
(1, 'https://example.com/card-back.png', 2), (1, 'https://example.com/card-front.png', 1);
INSERT INTO product_description (product_id, content) VALUES (1, '<p>Credits for the game.</p>');

-- Channels 1 MINI_PROGRAM (default), 2 WEB. Methods 1 Bank transfer (both), 2 Cash (WEB),
-- 3 Disabled (MINI_PROGRAM, disabled).
INSERT INTO sales_channel (code, is_default) VALUES ('MINI_PROGRAM', TRUE), ('WEB', FALSE);
INSERT INTO payment_method (name, description, provider, enabled) VALUES
('Bank transfer', 'Pay by bank transfer', 'manual', TRUE),
('Cash', 'Pay in cash', 'manual', TRUE),
('Disabled', 'Not offered', 'manual', FALSE);
INSERT INTO payment_method_sales_channel (payment_method_id, sales_channel_id) VALUES (1, 1), (1, 2), (2, 2), (3, 1);

-- Variant 1 sells from the pool (two codes), refilled from the CDK stand-in; variant 2 fetches
-- its codes from the stand-in for each order item.
INSERT INTO virtual_delivery_config (product_variant_id, delivery_type, config) VALUES
(1, 'CDK', '{"isEnabled":true,"generator":"POOL","replenishmentConfig":{"url":"http://localhost:9200/cdks","token":"cdk-token","threshold":1,"batchSize":5}}'),
(2, 'CDK', '{"isEnabled":true,"generator":"REMOTE","remoteServerConfig":{"url":"http://localhost:9200/cdks","token":"cdk-token"}}');
INSERT INTO cdk (code, secret, capacity, status, product_variant_id) VALUES
('POOL-0001', 's1', 1, 'AVAILABLE', 1), ('POOL-0002', 's2', 1, 'AVAILABLE', 1);

-- Customer 1 is alice, with address 1 and cart line 1 (variant 3). Orders 1 (variant 1) and
-- 2 (two of variant 2) wait for payment sessions 1 and 2.
INSERT INTO customer (user_id, first_name, last_name, email, phone, type, status) VALUES
('alice', '', 'Alice', 'alice@example.com', '13800138000', 'USER', 'ACTIVE');
INSERT INTO user_address (customer_id, first_name, last_name, contact_phone, province_code, city_code, district_code, street_address, postal_code, is_default) VALUES
(1, '', 'Alice', '13800138000', '110000', '110100', '110101', '1 Main Street', '100000', TRUE);
INSERT INTO cart_item (customer_id, product_variant_id, quantity) VALUES (1, 3, 1);
INSERT INTO orders (order_code, customer_id, sales_channel_id, shipping_address, payable_amount, status) VALUES
('SEED0001', 1, 1, '', 10.00, 'PENDING_PAYMENT'),
('SEED0002', 1, 1, '', 100.00, 'PENDING_PAYMENT');
INSERT INTO order_item (order_id, product_id, product_variant_id, item_title, price, quantity, product_variant_snapshot) VALUES
(1, 1, 1, 'Game card 10 credits', 10.00, 1, '{"productVariantId":1,"title":"10 credits","price":10.00,"shippingRequired":false}'),
(2, 1, 2, 'Game card 50 credits', 50.00, 2, '{"productVariantId":2,"title":"50 credits","price":50.00,"shippingRequired":false}');
INSERT INTO payment_session (order_id, payment_method_id, amount, status) VALUES (1, 1, 10.00, 'PENDING'), (2, 1, 100.00, 'PENDING');
