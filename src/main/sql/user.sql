-- user.db: the user's bookmark folders and words (a closure table in treepaths) and history.
-- Holds only the root folder, rowid 1, with its own path.
CREATE TABLE bookmarks (title TEXT, type_id INTEGER, display_order INTEGER, flashcard_description TEXT,
    flashcard_checked INTEGER, last_checked INTEGER);
CREATE TABLE treepaths (ancestor INTEGER, descendant INTEGER, length INTEGER);
CREATE TABLE history (_id INTEGER PRIMARY KEY, word TEXT, creation_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

INSERT INTO bookmarks (rowid, title, type_id, display_order) VALUES (1, 'Bookmarks', 2, 0);
INSERT INTO treepaths (ancestor, descendant, length) VALUES (1, 1, 0);
