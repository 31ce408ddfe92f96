-- Version: 1
NOT SQL AT ALL;
