#!/bin/sh
# Stands in for the game client (system\l2.exe): records that it was started, with the folder it
# was started from, in client-started.log in that folder, and exits.
pwd >> client-started.log
