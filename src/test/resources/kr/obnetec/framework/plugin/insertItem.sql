-- adds one item
INSERT INTO ITEM_T (ID, NAME) VALUES (:id, :name)
