# Stand-in for an OpenAI-style model API (no model can run here): it answers
# from the request it is given, no fixed replies.
# Usage: python3 stubs/ai_server.py PORT   (base_url http://127.0.0.1:PORT/v1)
import json,re,sys,itertools as I
from http.server import BaseHTTPRequestHandler as B,ThreadingHTTPServer as S
N=I.count(1)
W=lambda s:len(s.split())
def tx(c):
 if isinstance(c,list):return ' '.join(p.get('text','')for p in c if p.get('type')=='text'),sum(p.get('type')=='image_url'for p in c)
 return c if isinstance(c,str)else'',0
E=lambda m:{'error':{'message':m}}
class H(B):
 def log_message(s,*a):pass
 def out(s,k,o):
  b=json.dumps(o,ensure_ascii=False).encode();s.send_response(k)
  s.send_header('Content-Type','application/json');s.send_header('Content-Length',len(b));s.end_headers();s.wfile.write(b)
 def auth(s):
  a=s.headers.get('Authorization','');k=a[:7]=='Bearer 'and a[7:].strip()
  if not k:s.out(401,E('missing api key'))
  return k
 def do_GET(s):
  s.auth()and s.out(*(200,{'object':'list','data':[{'id':i,'object':'model'}for i in('stub-small','stub-large')]})if s.path.endswith('/models')else(404,E('not found')))
 def do_POST(s):
  if not s.auth():return
  if not s.path.endswith('/chat/completions'):return s.out(404,E('not found'))
  try:r=json.loads(s.rfile.read(int(s.headers.get('Content-Length')or 0))or'{}');m=r['model']
  except Exception:m=0
  if not m:return s.out(400,E('model required'))
  ms=r.get('messages')or[];n=next(N);f='stop';g={'role':'assistant'}
  P=sum(W(tx(x.get('content'))[0])for x in ms)
  u=[x for x in ms if x.get('role')=='user'];t,i=tx(u[-1].get('content'))if u else('',0)
  c=re.search(r'`([^`]+)`',t);h=re.findall(r'([\w.-]+)@([\w.-]+)(?::(\d+))?',t)
  if ms[-1:]and ms[-1].get('role')=='tool':g['content']='命令输出：\n'+tx(ms[-1].get('content'))[0]
  elif c and any((x.get('function')or{}).get('name')=='run_command'for x in r.get('tools')or[]):
   a=json.dumps({'command':c.group(1)});f='tool_calls';g['content']=None
   g['tool_calls']=[{'id':'call_%d'%n,'type':'function','function':{'name':'run_command','arguments':a}}]
  elif h:g['content']=json.dumps({'hosts':[{'name':b,'host':b,'port':int(p or 22),'username':v}for v,b,p in h]},ensure_ascii=False)
  else:g['content']='收到：'+t+(' (%d 张图片)'%i if i else'')
  C=W(a if g['content']is None else g['content'])
  s.out(200,{'id':'chatcmpl-%d'%n,'object':'chat.completion','model':m,'choices':[{'index':0,'message':g,'finish_reason':f}],'usage':{'prompt_tokens':P,'completion_tokens':C,'total_tokens':P+C}})
S(('127.0.0.1',int(sys.argv[1])),H).serve_forever()
