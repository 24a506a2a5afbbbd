-- jp.db: a small sample Japanese-English dictionary written for this project.
-- ruby: one reading per kanji run, comma-separated; '|' separates alternative readings.
-- examples: "translation>|expression((word:reading::word:reading))", entries joined by "|<".
-- svg: one line, every <path id="sN" .../> before the <text> stroke numbers.
CREATE TABLE lemmas (lemma TEXT, ruby TEXT DEFAULT '', yomi TEXT DEFAULT '', english TEXT,
    synsetoffset TEXT, ent_seqs TEXT, variations TEXT DEFAULT '', isKanji INTEGER DEFAULT 0,
    reading_ons TEXT, reading_kuns TEXT, stroke_counts INTEGER, svg TEXT);
CREATE VIRTUAL TABLE lemmas_fts3 USING fts3(lemma, yomi, english);
CREATE TABLE lemmas_en (lemma TEXT, japanese TEXT);
CREATE TABLE relations (variation TEXT, ruby TEXT);
CREATE TABLE ent_seqs_examples (ent_seqs TEXT, examples TEXT);
CREATE TABLE synsetoffset_examples (synsetoffset TEXT, examples TEXT);

INSERT INTO lemmas (lemma, ruby, yomi, english, synsetoffset, ent_seqs, variations) VALUES
('食べる', 'た', 'たべる', 'eat, have (a meal, lunch), live on', NULL, '1001', ''),
('食べ物', 'た,もの', 'たべもの', 'food', '0001-n', '1002', '食物'),
('食う', 'く', 'くう', 'eat (rough speech), bite', NULL, NULL, ''),
('日本', 'にほん|にっぽん', 'にほん,にっぽん', 'Japan', NULL, '1004', ''),
('日本人', 'にほんじん', 'にほんじん', 'Japanese person, Japanese people', NULL, '1005', ''),
('日本語', 'にほんご', 'にほんご', 'Japanese language', NULL, NULL, ''),
('大きい', 'おお', 'おおきい', 'big, large', NULL, '1007', ''),
('一つ', 'ひと', 'ひとつ', 'one (thing)', NULL, NULL, ''),
('毎日', 'まいにち', 'まいにち', 'every day', NULL, NULL, ''),
('木曜日', 'もくようび', 'もくようび', 'Thursday', NULL, NULL, ''),
('ありがとう', '', 'ありがとう', 'thank you', NULL, '1011', ''),
('パン', '', 'ぱん', 'bread', NULL, NULL, ''),
('大人', 'おとな', 'おとな', 'adult', NULL, NULL, ''),
('人口', 'じんこう', 'じんこう', 'population', NULL, NULL, ''),
('人気', 'にんき', 'にんき', 'popularity', NULL, NULL, ''),
('人生', 'じんせい', 'じんせい', 'life (of a person)', NULL, NULL, ''),
('人間', 'にんげん', 'にんげん', 'human being', NULL, NULL, ''),
('一人', 'ひとり', 'ひとり', 'one person, alone', NULL, NULL, ''),
('二人', 'ふたり', 'ふたり', 'two people, couple', NULL, NULL, ''),
('三人', 'さんにん', 'さんにん', 'three people', NULL, NULL, ''),
('外国人', 'がいこくじん', 'がいこくじん', 'foreigner', NULL, NULL, ''),
('友人', 'ゆうじん', 'ゆうじん', 'friend', NULL, NULL, ''),
('人形', 'にんぎょう', 'にんぎょう', 'doll', NULL, NULL, ''),
('老人', 'ろうじん', 'ろうじん', 'old person', NULL, NULL, ''),
('他人', 'たにん', 'たにん', 'stranger, other people', NULL, NULL, ''),
('美人', 'びじん', 'びじん', 'beautiful woman', NULL, NULL, ''),
('人物', 'じんぶつ', 'じんぶつ', 'person, character', NULL, NULL, ''),
('恋人', 'こいびと', 'こいびと', 'sweetheart', NULL, NULL, ''),
('主人', 'しゅじん', 'しゅじん', 'master, husband', NULL, NULL, ''),
('本人', 'ほんにん', 'ほんにん', 'the person in question', NULL, NULL, ''),
('個人', 'こじん', 'こじん', 'individual', NULL, NULL, ''),
('名人', 'めいじん', 'めいじん', 'expert', NULL, NULL, ''),
('人々', 'ひとびと', 'ひとびと', 'people', NULL, NULL, '');

INSERT INTO lemmas (lemma, yomi, english, isKanji, reading_ons, reading_kuns, stroke_counts, svg) VALUES
('一', 'いち,ひと', 'one', 1, 'イチ, イツ', 'ひと, ひと・つ', 1,
 '<path id="s1" d="M14,55 L95,53"/><text transform="matrix(1 0 0 1 8 48)">1</text>'),
('人', 'ひと,じん,にん', 'person, human being', 1, 'ジン, ニン', 'ひと', 2,
 '<path id="s1" d="M54,12 C53,46 40,72 14,95"/><path id="s2" d="M55,45 C64,68 78,84 96,94"/><text transform="matrix(1 0 0 1 44 14)">1</text><text transform="matrix(1 0 0 1 66 58)">2</text>'),
('大', 'だい,たい,おお', 'big, large, great', 1, 'ダイ, タイ', 'おお, おお・きい', 3,
 '<path id="s1" d="M15,40 L94,38"/><path id="s2" d="M54,10 C53,50 40,78 15,97"/><path id="s3" d="M56,44 C64,70 78,86 95,95"/><text transform="matrix(1 0 0 1 8 34)">1</text><text transform="matrix(1 0 0 1 44 12)">2</text><text transform="matrix(1 0 0 1 68 62)">3</text>'),
('日', 'にち,じつ,ひ,か', 'day, sun, Japan', 1, 'ニチ, ジツ', 'ひ, か', 4,
 '<path id="s1" d="M30,18 L30,92"/><path id="s2" d="M30,18 L79,18 L79,92"/><path id="s3" d="M31,54 L78,54"/><path id="s4" d="M31,90 L78,90"/><text transform="matrix(1 0 0 1 20 28)">1</text><text transform="matrix(1 0 0 1 54 14)">2</text><text transform="matrix(1 0 0 1 40 50)">3</text><text transform="matrix(1 0 0 1 40 86)">4</text>'),
('木', 'もく,ぼく,き', 'tree, wood', 1, 'ボク, モク', 'き, こ', 4,
 '<path id="s1" d="M15,38 L94,36"/><path id="s2" d="M54,10 L54,98"/><path id="s3" d="M53,38 C44,60 30,76 14,86"/><path id="s4" d="M56,40 C66,60 80,74 95,82"/><text transform="matrix(1 0 0 1 8 32)">1</text><text transform="matrix(1 0 0 1 44 14)">2</text><text transform="matrix(1 0 0 1 30 62)">3</text><text transform="matrix(1 0 0 1 74 58)">4</text>'),
('本', 'ほん,もと', 'book, origin, main', 1, 'ホン', 'もと', 5,
 '<path id="s1" d="M15,36 L94,34"/><path id="s2" d="M54,10 L54,98"/><path id="s3" d="M53,36 C44,58 30,74 14,84"/><path id="s4" d="M56,38 C66,58 80,72 95,80"/><path id="s5" d="M38,74 L70,74"/><text transform="matrix(1 0 0 1 8 30)">1</text><text transform="matrix(1 0 0 1 44 14)">2</text><text transform="matrix(1 0 0 1 30 60)">3</text><text transform="matrix(1 0 0 1 74 56)">4</text><text transform="matrix(1 0 0 1 30 86)">5</text>'),
('食', 'しょく,た,く', 'eat, food', 1, 'ショク, ジキ', 'た・べる, く・う', 9, NULL);

INSERT INTO lemmas_fts3 (rowid, lemma, yomi, english) SELECT rowid, lemma, yomi, english FROM lemmas;

INSERT INTO lemmas_en (lemma, japanese) VALUES
('eat', '食べる,食う'),
('have', '食べる'),
('food', '食べ物'),
('Japan', '日本'),
('bread', 'パン'),
('big', '大きい'),
('large', '大きい'),
('one', '一,一つ'),
('person', '人,人間'),
('adult', '大人'),
('friend', '友人'),
('people', '人々'),
('day', '日'),
('tree', '木'),
('book', '本'),
('thank you', 'ありがとう');

INSERT INTO relations (variation, ruby) VALUES ('食物', 'たべもの');

INSERT INTO ent_seqs_examples (ent_seqs, examples) VALUES
('1001', 'I eat bread every morning.>|毎朝パンを食べる。((毎朝:まいあさ::食:た))|<Let''s eat together.>|一緒に食べよう。((一緒:いっしょ::食:た))'),
('1002', 'What food do you like?>|どんな食べ物が好きですか。((食:た::物:もの::好:す))'),
('1004', 'I live in Japan.>|日本に住んでいます。((日本:にほん::住:す))'),
('1005', 'He is Japanese.>|彼は日本人です。((彼:かれ::日本人:にほんじん))'),
('1007', 'This dog is big.>|この犬は大きい。((犬:いぬ::大:おお))'),
('1011', 'Thank you very much.>|どうもありがとう。');

INSERT INTO synsetoffset_examples (synsetoffset, examples) VALUES
('0001-n', 'Food prices are going up.>|食べ物の値段が上がっている。((食:た::物:もの::値段:ねだん::上:あ))');
