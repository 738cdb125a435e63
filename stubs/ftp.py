"""Stands in for the store's FTP server (UpManagerFTP, UploadFTP, ConectaFtp, CancelaPedido), reached at
the session key `ip`: pyftpdlib on 127.0.0.1:2121, user kiosk / kiosk-ftp (the served config's userftp,
pwdftp, portaftp), home stubs/run/ftp. Started by stubs/servers.sh."""
import os

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

HOME = "stubs/run/ftp"
os.makedirs(HOME, exist_ok=True)
authorizer = DummyAuthorizer()
authorizer.add_user("kiosk", "kiosk-ftp", HOME, perm="elradfmw")
FTPHandler.authorizer = authorizer
FTPServer(("127.0.0.1", 2121), FTPHandler).serve_forever()
