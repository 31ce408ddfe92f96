-- Version: 1

