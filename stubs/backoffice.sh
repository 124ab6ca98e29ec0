#!/bin/bash
# Sends one command to the back-office stand-in (standin.BackOffice, 127.0.0.1:18090) and prints its answer.
# Examples: backoffice.sh orders | backoffice.sh status 1001 cooking 0:30 | backoffice.sh chat 4431234567 Hola
if [ $# -eq 0 ]; then
    echo "usage: $0 orders | status <sid> cooking [<time>]|shipped|finished|cancelled | cancel-refuse <sid> | chat <phone> <text> | chats | log [<n>]" >&2
    exit 2
fi
exec 3<>/dev/tcp/127.0.0.1/18090 || exit 1
echo "$*" >&3
IFS= read -r answer <&3
exec 3<&-
echo "$answer"
[[ $answer != ERR* ]]
